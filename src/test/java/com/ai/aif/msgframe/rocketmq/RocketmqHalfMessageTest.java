package com.ai.aif.msgframe.rocketmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.ClientFactory;
import com.ai.aif.msgframe.MfProducerTxClient;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.alibaba.rocketmq.client.producer.MemoryBroker;
import com.alibaba.rocketmq.common.message.MessageExt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Half-message transactions of ClientFactory's tx client on a rocketmq cluster, and the broker's
 * check through TransactionCheckListenerImpl.
 */
public class RocketmqHalfMessageTest {
	/**
	 * MemoryBroker.of returns the one broker per address, so this is the same broker the client's
	 * producers send to.
	 */
	private static MemoryBroker broker;

	@BeforeClass
	public static void useRocketmqConfig() {
		System.setProperty("msgframe.config.path", "rocketmq-config.xml");
		broker = MemoryBroker.of("127.0.0.1:9876");
	}

	/**
	 * A text message; relatedId is put in the header only when given, and the check tests use it
	 * to pick each message's outcome.
	 */
	private static MsgFMessage message(String body, String relatedId) {
		MsgFMessage message = new MsgFMessage();
		message.setBody(body);
		if (relatedId != null) {
			message.getHeaderMap().put("relatedId", relatedId);
		}
		return message;
	}

	/**
	 * Bodies are decoded as UTF-8 and come queue by queue, then in arrival order, so comparing
	 * whole lists depends on that order.
	 */
	private static List<String> bodies(String topic) {
		List<String> bodies = new ArrayList<String>();
		for (MessageExt m : broker.messages(topic)) {
			bodies.add(new String(m.getBody(), StandardCharsets.UTF_8));
		}
		return bodies;
	}

	@Test
	public void commitMakesHalfMessagesReadableAndRollbackDropsThem() throws Exception {
		// Baseline, since half messages left by other tests stay pending (relatedId07 below is
		// never settled).
		int pending = broker.pendingHalfMessages();
		MfProducerTxClient tx = ClientFactory.createTxClient();
		tx.send("NOTICE", message("n1", null));
		tx.send("NOTICE", message("n2", null));
		assertEquals(pending + 2, broker.pendingHalfMessages());
		// Both sends are pending, and nothing is readable on NOTICE yet.
		assertTrue(bodies("NOTICE").isEmpty());

		assertTrue(tx.commit());
		assertEquals(pending, broker.pendingHalfMessages());
		List<String> got = bodies("NOTICE");
		assertEquals(2, got.size());
		// contains is used because the queue each message went to decides their order in the list.
		assertTrue(got.contains("n1") && got.contains("n2"));

		MfProducerTxClient other = ClientFactory.createTxClient();
		other.send("NOTICE", message("n3", null));
		assertEquals(pending + 1, broker.pendingHalfMessages());
		assertTrue(other.rollback());
		assertEquals(pending, broker.pendingHalfMessages());
		// The rollback removes only the second client's half and leaves NOTICE as it was after the
		// commit.
		assertEquals(got, bodies("NOTICE"));
	}

	@Test
	public void brokerCheckSettlesPendingMessagesByRelatedId() throws Exception {
		int pending = broker.pendingHalfMessages();
		// Each send uses its own client, none of which is ever committed or rolled back, so only
		// the broker check can settle them.
		ClientFactory.createTxClient().send("ORDER", message("commit", "relatedId05"));
		ClientFactory.createTxClient().send("ORDER", message("drop", "relatedId06"));
		ClientFactory.createTxClient().send("ORDER", message("wait", "relatedId07"));
		assertEquals(pending + 3, broker.pendingHalfMessages());

		broker.checkTransactionState();

		// Two of the three are settled: relatedId05 is committed, relatedId06 dropped (it is
		// likewise rolled back in the next test), and relatedId07 stays pending.
		assertEquals(pending + 1, broker.pendingHalfMessages());
		List<String> got = bodies("ORDER");
		assertEquals(1, got.size());
		assertEquals("commit", got.get(0));
	}

	@Test
	public void commitGoesThroughEachSendsOwnProducerAndReportsWhatTheBrokerRefused() throws Exception {
		MfProducerTxClient tx = ClientFactory.createTxClient();
		MsgFMessage unserializable = new MsgFMessage();
		// A list holding a bare Object, which the fail message below expects cannot be serialized.
		unserializable.setBody(new ArrayList<Object>(Arrays.asList(new Object())));
		try {
			tx.send("FAR", unserializable);
			fail("a body that can't be serialized must fail its send");
		} catch (Exception expected) {
		}
		tx.send("PAY", message("p1", null));
		// The commit still succeeds for the PAY send even though the FAR send in the same
		// transaction failed.
		assertTrue(tx.commit());
		assertEquals(Arrays.asList("p1"), bodies("PAY"));

		MfProducerTxClient late = ClientFactory.createTxClient();
		late.send("PAY", message("late", "relatedId06"));
		// The check rolls back the relatedId06 half before the client commits, so the commit finds
		// nothing to commit, returns false and stores nothing.
		broker.checkTransactionState();
		assertFalse(late.commit());
		assertEquals(Arrays.asList("p1"), bodies("PAY"));
	}

	@Test
	public void halfProducerParamSetsQueueCountOfATopicNotCreated() throws Exception {
		MfProducerTxClient tx = ClientFactory.createTxClient();
		tx.send("ABROAD", message("a", null));
		// ABROAD is created by this send, and its 6 queues are expected to come from the half
		// producer's param.
		assertEquals(6, broker.queueCount("ABROAD"));
		// Rolling back leaves no pending half behind for the counts in other tests.
		tx.rollback();
	}
}
