package com.ai.aif.msgframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.util.List;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MfProducerClientTest {
	private static BrokerService broker;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = Brokers.startActiveMq(61716);
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	@Test
	public void sendPutsOneTextMessageOnARealQueue() throws Exception {
		MsgFMessage message = new MsgFMessage();
		message.setBody("hello order");
		message.getHeaderMap().put("shop", "s1");
		new MfProducerClient().send("ORDER", message);

		List<Message> q0 = Brokers.drain(61716, "ORDER_0", 500);
		List<Message> q1 = Brokers.drain(61716, "ORDER_1", 500);
		assertEquals(1, q0.size() + q1.size());
		TextMessage got = (TextMessage) (q0.isEmpty() ? q1 : q0).get(0);
		assertEquals("hello order", got.getText());
		assertNotNull(got.getStringProperty("msgId"));
		assertEquals(message.getMsgId(), got.getStringProperty("msgId"));
		assertEquals("text", got.getStringProperty("messageType"));
		assertEquals("ORDER", got.getStringProperty("destination"));
		assertEquals(q0.isEmpty() ? "ORDER_1" : "ORDER_0", got.getStringProperty("realQueueName"));
		assertEquals("amq1", got.getStringProperty("cluster"));
		assertEquals("center1", got.getStringProperty("center"));
		assertEquals("center1", got.getStringProperty("globalCenter"));
		assertEquals("s1", got.getStringProperty("shop"));
	}

	@Test
	public void sendToUnknownSubjectNamesIt() throws Exception {
		try {
			MsgFMessage message = new MsgFMessage();
			message.setBody("x");
			new MfProducerClient().send("NO_SUCH_SUBJECT", message);
			fail("send to an unknown subject must throw");
		} catch (Exception e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("NO_SUCH_SUBJECT"));
		}
	}
}
