/*
 * Starts an in-process ZooKeeper and a single Kafka broker on fixed local ports, with temporary
 * folders for their data, then sends through the client configured by kafka-config.xml. Records
 * are read back by a standalone consumer that assigns partition 0 of ORDER_0 and ORDER_1 directly
 * and reads from the start. Earlier tests' records are read as well, so results are filtered by
 * key. The tests check that each value is the Java-serialized MsgFMessage, keyed by its msgId for
 * a plain send and by the order key for an ordered send, and that destroying a producer closes its
 * Kafka producer.
 */
package com.ai.aif.msgframe.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.MfProducerClient;
import com.ai.aif.msgframe.common.ex.IProducerProxy;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.core.MsgfDestinationProducer;
import com.ai.aif.msgframe.core.MsgfResourceCache;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import kafka.producer.ProducerClosedException;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KafkaProducerProxyTest {
	/**
	 * These ports differ from the usual 2181 and 9092, so a locally running ZooKeeper or Kafka
	 * does not clash with them.
	 */
	private static final int ZK_PORT = 62181;
	private static final int KAFKA_PORT = 62092;

	/**
	 * As a class rule, the folders exist before the BeforeClass method runs and are deleted after
	 * the AfterClass method finishes.
	 */
	@ClassRule
	public static TemporaryFolder dirs = new TemporaryFolder();

	private static ServerCnxnFactory zookeeper;
	private static KafkaServerStartable kafka;

	@BeforeClass
	public static void startKafka() throws Exception {
		// Allows at most 10 client connections from one host.
		zookeeper = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", ZK_PORT), 10);
		// A 500 ms tick keeps ZooKeeper's session timing short for the test.
		zookeeper.startup(new ZooKeeperServer(dirs.newFolder("zk"), dirs.newFolder("zk-log"), 500));
		Properties p = new Properties();
		p.put("broker.id", "0");
		p.put("zookeeper.connect", "127.0.0.1:" + ZK_PORT);
		p.put("listeners", "PLAINTEXT://127.0.0.1:" + KAFKA_PORT);
		p.put("log.dirs", dirs.newFolder("kafka-logs").getAbsolutePath());
		// With a single broker, an offsets topic replication factor above 1 could not be met.
		p.put("offsets.topic.replication.factor", "1");
		// Auto-created topics get only partition 0, which is the only partition read assigns; with
		// more partitions, records could be missed.
		p.put("num.partitions", "1");
		// Stops the lone broker from trying to hand partition leadership elsewhere when it shuts
		// down.
		p.put("controlled.shutdown.enable", "false");
		kafka = new KafkaServerStartable(KafkaConfig.fromProps(p));
		kafka.startup();
		// The producers are made when the client classes load, from this config.
		System.setProperty("msgframe.config.path", "kafka-config.xml");
	}

	@AfterClass
	public static void stopKafka() {
		// The null checks let cleanup run even if startup failed partway.
		if (kafka != null) {
			kafka.shutdown();
			// Blocks until Kafka has stopped, so ZooKeeper is not shut down underneath it.
			kafka.awaitShutdown();
		}
		if (zookeeper != null) {
			zookeeper.shutdown();
		}
	}

	@Test
	public void sendDeliversTheSerializedMessageKeyedByMsgId() throws Exception {
		MsgFMessage message = new MsgFMessage();
		message.setBody("hello kafka");
		new MfProducerClient().send("ORDER", message);
		// The msgId is set on the passed message during send.
		assertNotNull(message.getMsgId());

		// Filtering by this msgId picks out just this send, even though the topics hold records
		// from other tests.
		List<ConsumerRecord<String, byte[]>> got = keyed(message.getMsgId());
		assertEquals(1, got.size());
		MsgFMessage sent = value(got.get(0));
		// The body comes back as the original String after deserialization.
		assertEquals("hello kafka", sent.getBody());
		assertEquals(message.getMsgId(), sent.getMsgId());
	}

	@Test
	public void orderedSendsKeepToOneTopicInOrderKeyedByTheOrderKey() throws Exception {
		MfProducerClient client = new MfProducerClient();
		List<String> msgIds = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			MsgFMessage message = new MsgFMessage();
			message.setBody("order-" + i);
			// Ordered sends use the order key k1 as the record key, so keyed("k1") finds all three
			// records.
			client.sendOrderMsg("ORDER", message, "k1");
			msgIds.add(message.getMsgId());
		}

		List<ConsumerRecord<String, byte[]>> got = keyed("k1");
		assertEquals(3, got.size());
		for (int i = 0; i < 3; i++) {
			// All three records must share one topic; which topic it is does not matter. With one
			// partition per topic, the order they are read in is the send order.
			assertEquals(got.get(0).topic(), got.get(i).topic());
			MsgFMessage sent = value(got.get(i));
			assertEquals("order-" + i, sent.getBody());
			assertEquals(msgIds.get(i), sent.getMsgId());
		}
	}

	@Test
	public void destroyClosesTheKafkaProducer() throws Exception {
		// A new destination producer is built from the first configured destination, with null as
		// its first argument, so the test has one of its own to destroy.
		MsgfDestinationProducer producer = new MsgfDestinationProducer(null,
				MsgfResourceCache.getConfig().getDestinations().getDestination().get(0));
		// The proxy is taken before destroy, while the channel list still holds it.
		IProducerProxy proxy = producer.getChannels().get(0).getBrokerList().get(0).getProducerProxyList().get(0);
		producer.destroy();
		try {
			proxy.send(new MsgFMessage());
			fail("a destroyed proxy must not send");
		} catch (Exception e) {
			// ProducerClosedException as the cause shows the underlying Kafka producer was closed
			// rather than some other error occurring.
			assertTrue(e.getCause() instanceof ProducerClosedException);
		}
	}

	/** The records of ORDER_0 and ORDER_1 that carry this key, each topic's in its order. */
	private static List<ConsumerRecord<String, byte[]>> keyed(String key) {
		// Keeps only records whose key equals the given key, in the order read returned them.
		List<ConsumerRecord<String, byte[]>> got = new ArrayList<ConsumerRecord<String, byte[]>>();
		for (ConsumerRecord<String, byte[]> record : read(Arrays.asList("ORDER_0", "ORDER_1"))) {
			if (key.equals(record.key())) {
				got.add(record);
			}
		}
		return got;
	}

	/**
	 * Reverses the client's Java serialization; the record value must hold exactly one serialized
	 * MsgFMessage.
	 */
	private static MsgFMessage value(ConsumerRecord<String, byte[]> record) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(record.value()))) {
			return (MsgFMessage) in.readObject();
		}
	}

	/** Reads every record of partition 0 of these topics from the start, until a quiet second after the first. */
	private static List<ConsumerRecord<String, byte[]>> read(List<String> topics) {
		// Because of assign and disabled auto-commit, no consumer group is used, so no group.id is
		// set.
		Properties p = new Properties();
		p.put("bootstrap.servers", "127.0.0.1:" + KAFKA_PORT);
		p.put("enable.auto.commit", "false");
		List<ConsumerRecord<String, byte[]>> got = new ArrayList<ConsumerRecord<String, byte[]>>();
		try (KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<String, byte[]>(p, new StringDeserializer(),
				new ByteArrayDeserializer())) {
			List<TopicPartition> partitions = new ArrayList<TopicPartition>();
			for (String topic : topics) {
				partitions.add(new TopicPartition(topic, 0));
			}
			consumer.assign(partitions);
			// Reads from offset 0 of each partition rather than from the latest offset.
			consumer.seekToBeginning(partitions);
			// A 15-second cap applies when nothing ever arrives; in that case the result is empty.
			long end = System.currentTimeMillis() + 15000;
			while (System.currentTimeMillis() < end) {
				int before = got.size();
				// Each poll waits up to one second for records.
				for (ConsumerRecord<String, byte[]> record : consumer.poll(1000)) {
					got.add(record);
				}
				// Stops at the first poll that adds nothing once some records are held. For
				// example, polls returning 2, 1 and then 0 records stop with 3. Records that
				// arrive after a quiet second are not read.
				if (!got.isEmpty() && got.size() == before) {
					break;
				}
			}
		}
		return got;
	}
}
