/*
 * Stops the only broker behind ORDER and expects the producer's channel list to empty, so that a
 * send then fails. On restart, the channel is expected to come back with both of its producer
 * proxies, after which a single send arrives exactly once.
 */
package com.ai.aif.msgframe.activemq;

import static com.ai.aif.msgframe.Brokers.message;
import static com.ai.aif.msgframe.Brokers.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.Brokers;
import com.ai.aif.msgframe.MfProducerClient;
import com.ai.aif.msgframe.core.MsgfDestinationProducer;

import java.util.Arrays;
import java.util.List;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

public class TransportInterruptionTest {

	@Test
	public void stoppedBrokerLeavesRoutingAndRejoinsOnRestart() throws Exception {
		System.setProperty("msgframe.config.path", "amq-failover-config.xml");
		BrokerService broker = Brokers.startActiveMq(61736);
		MfProducerClient client = new MfProducerClient();
		MsgfDestinationProducer producer = client.findDestinationProducer("ORDER");
		// Under amq-failover-config.xml the channel's first broker holds two producer proxies; the
		// same count is checked after the restart to show the full set was rebuilt.
		assertEquals(2, producer.getChannels().get(0).getBrokerList().get(0).getProducerProxyList().size());

		broker.stop();
		// Waits for the broker to stop fully before polling the client's routing.
		broker.waitUntilStopped();
		// The channel is removed on the client's own threads, so the test polls for up to about
		// ten seconds.
		for (int i = 0; i < 100 && !producer.getChannels().isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(producer.getChannels().isEmpty());
		try {
			// Any exception counts as the expected failure.
			client.send("ORDER", message("while-down"));
			fail("a send with no broker in routing must fail");
		} catch (Exception expected) {
		}

		broker = Brokers.startActiveMq(61736);
		// The || short-circuits, so get(0) runs only once the channel list is non-empty; the loop
		// waits until the channel is back and both proxies exist.
		for (int i = 0; i < 100 && (producer.getChannels().isEmpty()
				|| producer.getChannels().get(0).getBrokerList().get(0).getProducerProxyList().size() < 2); i++) {
			Thread.sleep(100);
		}
		assertEquals(2, producer.getChannels().get(0).getBrokerList().get(0).getProducerProxyList().size());
		client.send("ORDER", message("after-restart"));
		List<String> got = texts(Brokers.drain(61736, "ORDER_0", 500));
		// The message can land on either queue. The expected list contains only after-restart,
		// which also shows the failed while-down send was never delivered later.
		got.addAll(texts(Brokers.drain(61736, "ORDER_1", 500)));
		assertEquals(Arrays.asList("after-restart"), got);
		broker.stop();
	}
}
