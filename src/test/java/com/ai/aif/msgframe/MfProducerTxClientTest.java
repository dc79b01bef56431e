/*
 * Checks transactional sends from ClientFactory.createTxClient against an embedded broker whose
 * plugin can refuse commits. Sends stay invisible until commit, and
 * ClientFactory.getCurrenTxClient lists the open transactional client until commit or rollback,
 * after which it returns null. refuseCommits is static state shared between the test thread and
 * the broker's threads, and it is reset in finally so later tests commit normally.
 */
package com.ai.aif.msgframe;

import static com.ai.aif.msgframe.Brokers.message;
import static com.ai.aif.msgframe.Brokers.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.JMSException;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.TransactionId;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class MfProducerTxClientTest {
	/**
	 * Volatile because the broker's threads read the flag while the test thread writes it.
	 */
	private static volatile boolean refuseCommits;

	/**
	 * The broker refuses every transaction commit while refuseCommits is set.
	 */
	@ClassRule
	public static final ExternalResource BROKER = Brokers.activeMq(61716, new BrokerPlugin() {
		@Override
		public Broker installPlugin(Broker broker) {
			// The filter overrides only commitTransaction; every other broker call passes through
			// to the wrapped broker unchanged.
			return new BrokerFilter(broker) {
				@Override
				public void commitTransaction(ConnectionContext context, TransactionId xid, boolean onePhase) throws Exception {
					if (refuseCommits) {
						// Because this throws before super.commitTransaction, the refused commit
						// never reaches the real broker.
						throw new JMSException("commit refused");
					}
					super.commitTransaction(context, xid, onePhase);
				}
			};
		}
	});

	private static List<String> drainAll(String subject) throws Exception {
		return texts(Brokers.drainBoth(61716, subject));
	}

	@Test
	public void commitSendsBothSubjectsAndRollbackSendsNothing() throws Exception {
		MfProducerTxClient tx = ClientFactory.createTxClient();
		tx.send("ORDER", message("order-1"));
		tx.send("PAY", message("pay-1"));
		// Exactly this one client is listed as current while its transaction is open.
		assertEquals(Arrays.asList(tx), ClientFactory.getCurrenTxClient());
		// Nothing may be visible on the queues before commit.
		assertEquals(new ArrayList<String>(), drainAll("ORDER"));
		assertEquals(new ArrayList<String>(), drainAll("PAY"));

		assertTrue(tx.commit());
		// After commit, the current list is null rather than an empty list.
		assertNull(ClientFactory.getCurrenTxClient());
		assertEquals(Arrays.asList("order-1"), drainAll("ORDER"));
		assertEquals(Arrays.asList("pay-1"), drainAll("PAY"));

		MfProducerTxClient undone = ClientFactory.createTxClient();
		undone.send("ORDER", message("order-2"));
		undone.send("PAY", message("pay-2"));
		// Both pending sends are discarded, so neither subject receives anything.
		undone.rollback();
		assertTrue(drainAll("ORDER").isEmpty());
		assertTrue(drainAll("PAY").isEmpty());

		// A rollback on a client that has sent nothing returns false and still leaves no current
		// client.
		assertFalse(ClientFactory.createTxClient().rollback());
		assertNull(ClientFactory.getCurrenTxClient());
	}

	@Test
	public void commitTheBrokerRefusesThrowsAndDeliversNothing() throws Exception {
		MfProducerTxClient tx = ClientFactory.createTxClient();
		tx.send("ORDER", message("refused"));
		// The flag is set only after the send and cleared in finally, so only this one commit is
		// refused.
		refuseCommits = true;
		try {
			// The refusal must surface as MsgFrameClientException; any other exception type fails
			// the test.
			tx.commit();
			fail("a refused commit must throw");
		} catch (MsgFrameClientException expected) {
		} finally {
			refuseCommits = false;
		}
		assertTrue(drainAll("ORDER").isEmpty());
	}

	@Test
	public void orderedSendInTransactionKeepsOneKeyOnOneQueue() throws Exception {
		MfProducerTxClient tx = ClientFactory.createTxClient();
		for (int i = 0; i < 4; i++) {
			tx.sendOrderMsg("ORDER", message("m" + i), "k2");
		}
		tx.commit();
		List<String> q0 = texts(Brokers.drain(61716, "ORDER_0", 300));
		List<String> q1 = texts(Brokers.drain(61716, "ORDER_1", 300));
		// All four messages with key k2 must arrive on one queue in order; which queue that is
		// does not matter here.
		assertEquals(Arrays.asList("m0", "m1", "m2", "m3"), q0.isEmpty() ? q1 : q0);
		assertTrue(q0.isEmpty() || q1.isEmpty());
	}
}
