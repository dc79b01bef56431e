package com.ai.aif.msgframe.rocketmq;

import static com.ai.aif.msgframe.Brokers.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.MfProducerClient;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.alibaba.rocketmq.client.producer.MemoryBroker;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A PRODUCER param with no setter on the producer: no rocketmq proxy is built, so sends fail.
 */
public class RocketmqBadParamTest {

	@BeforeClass
	public static void useBadParamConfig() {
		System.setProperty("msgframe.config.path", "rocketmq-badparam-config.xml");
	}

	@Test
	public void sendFailsForLackOfABroker() throws Exception {
		MfProducerClient client = new MfProducerClient();
		assertTrue(client.findDestinationProducer("ORDER").getChannels().get(0).getBrokerList().isEmpty());
		try {
			client.send("ORDER", message("x"));
			fail("send without a built producer must throw");
		} catch (Exception e) {
			// Walks to the innermost cause, so the check holds however many layers the client
			// wraps around the failure.
			Throwable root = e;
			while (root.getCause() != null) {
				root = root.getCause();
			}
			assertTrue(root instanceof MsgFrameClientException);
			assertTrue(root.getMessage(), root.getMessage().contains("ORDER主题没有可用的broker资源"));
		}
		// queueCount gives 0 for a topic the broker never saw, so this shows no send reached it.
		assertEquals(0, MemoryBroker.of("127.0.0.1:9877").queueCount("ORDER"));
	}
}
