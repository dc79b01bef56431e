/*
 * Runs a whole send cycle in one process: an in-memory broker starts, three kinds of send go out
 * through the client, then a plain JMS consumer drains a fixed list of real queues and prints each
 * text with its msgId. The broker stop sits in finally, so it runs even when a send throws.
 */
package com.ai.aif.msgframe.example;

import com.ai.aif.msgframe.ClientFactory;
import com.ai.aif.msgframe.MfProducerClient;
import com.ai.aif.msgframe.MfProducerTxClient;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
 * Sends a message, an ordered message and a transaction of two through the client, then prints
 * what reached the real queues. An embedded ActiveMQ broker on 127.0.0.1 plays the server.
 */
public class ProducerExample {

	public static void main(String[] args) throws Exception {
		// This must come before any client exists, because AmberUtil.initEnvironmentConfig only
		// fills this property in when it is unset.
		System.setProperty("msgframe.config.path", "example/msgframe-config.xml");
		BrokerService broker = new BrokerService();
		// Nothing is written to disk, so every message is lost when the broker stops.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:61616");
		broker.start();
		try {
			MfProducerClient client = new MfProducerClient();
			client.send("ORDER", message("a plain message"));
			client.sendOrderMsg("ORDER", message("an ordered message, key customer-42"), "customer-42");

			MfProducerTxClient tx = ClientFactory.createTxClient();
			tx.send("ORDER", message("first of a transaction"));
			tx.send("PAY", message("second of a transaction"));
			tx.commit();

			Connection conn = new ActiveMQConnectionFactory("tcp://127.0.0.1:61616").createConnection();
			conn.start();
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			for (String queue : new String[] {"ORDER_0", "ORDER_1", "PAY_0", "PAY_1"}) {
				MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
				// Waits 500 ms for the first message and 200 ms for each later one, and the loop
				// ends at the first wait that times out. The cast holds because String bodies
				// travel as text messages.
				for (TextMessage m = (TextMessage) consumer.receive(500); m != null; m = (TextMessage) consumer.receive(200)) {
					System.out.println(queue + ": " + m.getText() + " (msgId " + m.getStringProperty("msgId") + ")");
				}
			}
			conn.close();
			// closes the client's connections, so nothing is left running once the broker stops
			client.findDestinationProducer("ORDER").destroy();
			client.findDestinationProducer("PAY").destroy();
		} finally {
			broker.stop();
		}
	}

	private static MsgFMessage message(String text) {
		MsgFMessage message = new MsgFMessage();
		message.setBody(text);
		return message;
	}
}
