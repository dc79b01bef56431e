package com.ai.aif.msgframe;

import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.junit.rules.ExternalResource;

/**
 * Embedded ActiveMQ brokers on 127.0.0.1 and the reading of their queues.
 */
public final class Brokers {

	private Brokers() {
	}

	public static BrokerService startActiveMq(int port, BrokerPlugin... plugins) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPlugins(plugins);
		broker.setBrokerName("amq" + port);
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setUseShutdownHook(false);
		broker.addConnector("tcp://127.0.0.1:" + port);
		broker.start();
		broker.waitUntilStarted();
		return broker;
	}

	/**
	 * A class rule that runs an embedded broker, with these plugins, on this port around the test
	 * class.
	 */
	public static ExternalResource activeMq(final int port, final BrokerPlugin... plugins) {
		return new ExternalResource() {
			private BrokerService broker;

			@Override
			protected void before() throws Exception {
				broker = startActiveMq(port, plugins);
			}

			@Override
			protected void after() {
				try {
					broker.stop();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}

	/**
	 * Every message waiting on the queue, in order; waits up to waitMillis for the first one.
	 */
	public static List<Message> drain(int port, String queue, long waitMillis) throws Exception {
		Connection conn = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + port).createConnection();
		try {
			conn.start();
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
			List<Message> messages = new ArrayList<Message>();
			for (Message m = consumer.receive(waitMillis); m != null; m = consumer.receive(200)) {
				messages.add(m);
			}
			return messages;
		} finally {
			conn.close();
		}
	}

	/**
	 * Every message waiting on the subject's two real queues, subject_0's first.
	 */
	public static List<Message> drainBoth(int port, String subject) throws Exception {
		List<Message> messages = drain(port, subject + "_0", 300);
		messages.addAll(drain(port, subject + "_1", 300));
		return messages;
	}

	public static MsgFMessage message(String text) {
		MsgFMessage message = new MsgFMessage();
		message.setBody(text);
		return message;
	}

	public static List<String> texts(List<Message> messages) throws Exception {
		List<String> texts = new ArrayList<String>();
		for (Message m : messages) {
			texts.add(((TextMessage) m).getText());
		}
		return texts;
	}
}
