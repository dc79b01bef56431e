package com.ai.aif.msgframe.rocketmq;

import static com.ai.aif.msgframe.Brokers.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ai.aif.msgframe.MfProducerClient;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.alibaba.rocketmq.client.producer.MemoryBroker;
import com.alibaba.rocketmq.common.message.MessageExt;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plain and ordered sends through a rocketmq cluster, read back from the stand-in's broker.
 */
public class RocketmqProducerProxyTest {
	private static MemoryBroker broker;

	@BeforeClass
	public static void useRocketmqConfig() {
		System.setProperty("msgframe.config.path", "rocketmq-config.xml");
		broker = MemoryBroker.of("127.0.0.1:9876");
	}

	@Test
	public void sendStoresOnTheSubjectTopicWithTagAndProperties() throws Exception {
		MsgFMessage message = message("订单 1");
		// The tag header is expected to become the stored message's tags, not a user property,
		// while other headers such as shop pass through as properties.
		message.getHeaderMap().put("tag", "A");
		message.getHeaderMap().put("shop", "s1");
		new MfProducerClient().send("ORDER", message);

		assertEquals(3, broker.queueCount("ORDER"));
		// NOTICE is not sent to in this test, yet it is expected to have 3 queues too.
		assertEquals(3, broker.queueCount("NOTICE"));
		List<MessageExt> stored = broker.messages("ORDER");
		assertEquals(1, stored.size());
		MessageExt got = stored.get(0);
		// A text body is stored as its UTF-8 bytes.
		assertArrayEquals("订单 1".getBytes(StandardCharsets.UTF_8), got.getBody());
		assertEquals("A", got.getTags());
		assertNull(got.getUserProperty("tag"));
		assertEquals("s1", got.getUserProperty("shop"));
		// The client also adds msgId and messageType=text as properties of each stored message.
		assertEquals(message.getMsgId(), got.getUserProperty("msgId"));
		assertEquals("text", got.getUserProperty("messageType"));
	}

	@Test
	public void orderedSendsOfOneKeyShareOneQueueInOrder() throws Exception {
		MfProducerClient client = new MfProducerClient();
		for (int i = 0; i < 5; i++) {
			client.sendOrderMsg("PAY", message("p" + i), "key-7");
		}

		List<MessageExt> stored = broker.messages("PAY");
		assertEquals(5, stored.size());
		// All five key-7 messages must sit on the queue of the first one, in the order p0 to p4.
		List<MessageExt> queue = broker.queue("PAY", stored.get(0).getQueueId());
		assertEquals(5, queue.size());
		for (int i = 0; i < 5; i++) {
			assertEquals("p" + i, new String(queue.get(i).getBody(), StandardCharsets.UTF_8));
		}
		// A null key still sends, adding a sixth message.
		client.sendOrderMsg("PAY", message("no key"), null);
		assertEquals(6, broker.messages("PAY").size());
	}

	@Test
	public void producerParamSetsQueueCountOfATopicNotCreated() throws Exception {
		new MfProducerClient().send("FOREIGN", message("f"));

		// FOREIGN exists only after this send; its 5 queues are expected from the producer param,
		// just as ABROAD's 6 come from the half producer's.
		assertEquals(5, broker.queueCount("FOREIGN"));
		assertEquals(1, broker.messages("FOREIGN").size());
	}
}
