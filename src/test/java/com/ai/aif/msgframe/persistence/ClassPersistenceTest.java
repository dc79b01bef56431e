/*
 * Checks that one failed plain send and one failed ordered send to ORDER both reach Recorder, the
 * IExceptionPersitence implementation, each callback adding one "msgId|center|topic|hasException"
 * line to the static RECORDED list, which is then compared whole in send order.
 */
package com.ai.aif.msgframe.persistence;

import static com.ai.aif.msgframe.Brokers.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.MfProducerClient;
import com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ClassPersistenceTest {
	/**
	 * Compared as a whole list at the end, so both the number of callbacks and their order matter.
	 */
	static final List<String> RECORDED = new ArrayList<String>();

	public static class Recorder implements IExceptionPersitence {
		@Override
		public void processException(MsgFMessage message, String centerName, String topic, Exception exception) {
			// A failed send of message m1 on center1 and ORDER adds "m1|center1|ORDER|true"; the
			// last part only records whether an exception object came with the call.
			RECORDED.add(message.getMsgId() + "|" + centerName + "|" + topic + "|" + (exception != null));
		}
	}

	@Test
	public void failedSendAndOrderedSendReachTheConfiguredClass() throws Exception {
		// Points the client at the persistence-class config before it is built.
		System.setProperty("msgframe.config.path", "persistence-class-config.xml");
		MfProducerClient client = new MfProducerClient();
		MsgFMessage plain = message("plain");
		MsgFMessage ordered = message("ordered");
		try {
			client.send("ORDER", plain);
			// fail throws an AssertionError, which is not an Exception, so the catch below cannot
			// swallow a send that wrongly succeeded.
			fail("a send with its only broker down must throw");
		} catch (Exception expected) {
		}
		try {
			client.sendOrderMsg("ORDER", ordered, "k1");
			fail("an ordered send with its only broker down must throw");
		} catch (Exception expected) {
		}
		// Both failures are expected in the order sent, each from center1 and each with an
		// exception.
		List<String> expected = new ArrayList<String>();
		expected.add(plain.getMsgId() + "|center1|ORDER|true");
		expected.add(ordered.getMsgId() + "|center1|ORDER|true");
		assertEquals(expected, RECORDED);
	}
}
