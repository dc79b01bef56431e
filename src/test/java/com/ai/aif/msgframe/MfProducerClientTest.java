/*
 * Sends through MfProducerClient to an embedded ActiveMQ broker on port 61716, which the class
 * rule starts once for all tests, and then reads the real destinations back. The expected names
 * show each subject fanning out to real destinations named subject_0 and subject_1, with ORDER and
 * PAY as queues and NOTICE as topics. All tests share the one broker, so each test drains what it
 * sends and leaves nothing behind for the next.
 */
package com.ai.aif.msgframe;

import static com.ai.aif.msgframe.Brokers.message;
import static com.ai.aif.msgframe.Brokers.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.util.Arrays;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class MfProducerClientTest {
	/**
	 * The broker starts before the first test of the class and stops after the last one.
	 */
	@ClassRule
	public static final ExternalResource BROKER = Brokers.activeMq(61716);

	@Test
	public void sendPutsOneTextMessageOnARealQueue() throws Exception {
		MsgFMessage message = new MsgFMessage();
		message.setBody("hello order");
		message.getHeaderMap().put("shop", "s1");
		// The assertions below rely on send setting msgId on this same message object.
		new MfProducerClient().send("ORDER", message);

		List<Message> q0 = Brokers.drain(61716, "ORDER_0", 500);
		List<Message> q1 = Brokers.drain(61716, "ORDER_1", 500);
		// A plain send may pick either real queue; the test accepts either one but requires
		// exactly one copy in total.
		assertEquals(1, q0.size() + q1.size());
		TextMessage got = (TextMessage) (q0.isEmpty() ? q1 : q0).get(0);
		assertEquals("hello order", got.getText());
		assertNotNull(got.getStringProperty("msgId"));
		assertEquals(message.getMsgId(), got.getStringProperty("msgId"));
		assertEquals("text", got.getStringProperty("messageType"));
		assertEquals("ORDER", got.getStringProperty("destination"));
		// realQueueName names the queue that was actually chosen, while destination keeps the
		// subject name.
		assertEquals(q0.isEmpty() ? "ORDER_1" : "ORDER_0", got.getStringProperty("realQueueName"));
		// The expected cluster and center values come from the default test config.
		assertEquals("amq1", got.getStringProperty("cluster"));
		assertEquals("center1", got.getStringProperty("center"));
		assertEquals("center1", got.getStringProperty("globalCenter"));
		// Entries in the header map are expected to arrive as JMS string properties.
		assertEquals("s1", got.getStringProperty("shop"));
	}

	@Test
	public void orderedSendKeepsEachKeyOnOneQueueInOrder() throws Exception {
		MfProducerClient client = new MfProducerClient();
		for (int i = 0; i < 3; i++) {
			client.sendOrderMsg("ORDER", message("k1-" + i), "k1");
			client.sendOrderMsg("ORDER", message("k2-" + i), "k2");
		}
		// Sends for k1 and k2 interleave, yet each key is expected to stay on its own queue in
		// send order: k1 on ORDER_0 and k2 on ORDER_1 under this config.
		assertEquals(Arrays.asList("k1-0", "k1-1", "k1-2"), texts(Brokers.drain(61716, "ORDER_0", 500)));
		assertEquals(Arrays.asList("k2-0", "k2-1", "k2-2"), texts(Brokers.drain(61716, "ORDER_1", 500)));
	}

	@Test
	public void orderedSendWithoutKeyArrives() throws Exception {
		// A null order key is accepted, and the message can land on either queue, so both queues
		// are drained.
		new MfProducerClient().sendOrderMsg("PAY", message("no key"), null);
		assertEquals(Arrays.asList("no key"), texts(Brokers.drainBoth(61716, "PAY")));
	}

	@Test
	public void topicDestinationIsSentAsJmsTopic() throws Exception {
		Connection conn = new ActiveMQConnectionFactory("tcp://127.0.0.1:61716").createConnection();
		try {
			conn.start();
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// Both subscribers exist before the send, because a non-durable JMS topic subscriber
			// receives only what is published while it is subscribed.
			MessageConsumer sub0 = session.createConsumer(session.createTopic("NOTICE_0"));
			MessageConsumer sub1 = session.createConsumer(session.createTopic("NOTICE_1"));
			new MfProducerClient().send("NOTICE", message("news"));
			// Only one of the two topics receives the message; sub0 is checked first, so the worst
			// case is two seconds of waiting.
			Message got = sub0.receive(1000);
			if (got == null) {
				got = sub1.receive(1000);
			}
			assertEquals("news", ((TextMessage) got).getText());
		} finally {
			conn.close();
		}
	}

	@Test
	public void sendToUnknownSubjectNamesIt() throws Exception {
		try {
			new MfProducerClient().send("NO_SUCH_SUBJECT", message("x"));
			fail("send to an unknown subject must throw");
		} catch (Exception e) {
			// The subject name is expected in the cause's message rather than the outer
			// exception's; a null cause fails the test with a NullPointerException.
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("NO_SUCH_SUBJECT"));
		}
	}
}
