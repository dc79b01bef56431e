/*
 * Starts the client while only the broker on 61726 is running, then starts a second broker on
 * 61727 and expects the client to add it to the ORDER channel by itself. After that, sends should
 * be spread across both brokers.
 */
package com.ai.aif.msgframe.activemq;

import static com.ai.aif.msgframe.Brokers.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.aif.msgframe.Brokers;
import com.ai.aif.msgframe.MfProducerClient;
import com.ai.aif.msgframe.core.MsgFChannel;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

public class BrokerDownAtStartTest {

	@Test
	public void missingBrokerJoinsTheChannelOnceItStarts() throws Exception {
		// Set before the first MfProducerClient is built in this test.
		System.setProperty("msgframe.config.path", "amq-reconnect-config.xml");
		BrokerService up = Brokers.startActiveMq(61726);
		MfProducerClient client = new MfProducerClient();
		MsgFChannel channel = client.findDestinationProducer("ORDER").getChannels().get(0);
		// Only the running broker has joined the channel at start.
		assertEquals(1, channel.getBrokerList().size());
		for (int i = 0; i < 5; i++) {
			client.send("ORDER", message("early-" + i));
		}
		assertEquals(5, Brokers.drain(61726, "ORDER_0", 500).size());

		BrokerService late = Brokers.startActiveMq(61727);
		// Polls up to 100 times at 100 ms, about ten seconds, because the second broker joins on
		// the client's own threads; the loop ends early once it appears.
		for (int i = 0; i < 100 && channel.getBrokerList().size() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, channel.getBrokerList().size());
		for (int i = 0; i < 20; i++) {
			client.send("ORDER", message("late-" + i));
		}
		int onUp = Brokers.drain(61726, "ORDER_0", 500).size();
		int onLate = Brokers.drain(61727, "ORDER_0", 500).size();
		assertEquals(20, onUp + onLate);
		// At least one of the twenty late sends must reach the new broker, which shows that it
		// takes part in routing; the exact split is not checked.
		assertTrue(onLate > 0);
		late.stop();
		up.stop();
	}
}
