/*
 * Checks that when a transactional client commits after its broker has been stopped, the commit
 * throws MsgFrameClientException and both PAY messages sent earlier in the transaction land in
 * MSGF_PRODUCER_EXCEPTION. It reuses DbPersistenceTest's database and config setup.
 */
package com.ai.aif.msgframe.persistence;

import static com.ai.aif.msgframe.Brokers.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.ClientFactory;
import com.ai.aif.msgframe.MfProducerTxClient;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;

import java.util.Arrays;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

public class TxCommitFailureTest {

	@Test
	public void failedCommitStoresEveryBufferedMessage() throws Exception {
		BrokerService broker = DbPersistenceTest.setUp();
		MfProducerTxClient tx = ClientFactory.createTxClient();
		tx.send("PAY", message("p1"));
		tx.send("PAY", message("p2"));
		broker.stop();
		// Waits until the broker is fully down, so the commit cannot still reach it during
		// shutdown.
		broker.waitUntilStopped();
		try {
			tx.commit();
			fail("a commit with the broker stopped must throw");
		} catch (MsgFrameClientException expected) {
		}
		assertEquals(2, DbPersistenceTest.rows("SELECT MSG_ID, TOPIC, EXCEPTION_TEXT FROM MSGF_PRODUCER_EXCEPTION "
				+ "WHERE TOPIC = 'PAY'").size());
	}
}
