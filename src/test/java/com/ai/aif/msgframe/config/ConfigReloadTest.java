/*
 * Exercises MfProducerClient.reloadDestinationProducer, which replaces the destination producers
 * with ones built from a new config stream. Clients built earlier see the new producers, and the
 * replaced producers lose their channels. New configs are made by editing the default XML as text,
 * and every test drains what it sends from the one shared broker.
 */
package com.ai.aif.msgframe.config;

import static com.ai.aif.msgframe.Brokers.drainBoth;
import static com.ai.aif.msgframe.Brokers.message;
import static com.ai.aif.msgframe.Brokers.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ai.aif.msgframe.Brokers;
import com.ai.aif.msgframe.MfProducerClient;
import com.ai.aif.msgframe.amber.callback.producer.MsgframeConfigCallBack;
import com.ai.aif.msgframe.core.MsgfDestinationProducer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * Runs on the default test config: ORDER, PAY and NOTICE on one ActiveMQ broker.
 */
public class ConfigReloadTest {
	/**
	 * The broker runs for the whole class, across the tests that reload the config.
	 */
	@ClassRule
	public static final ExternalResource BROKER = Brokers.activeMq(61716);

	/**
	 * The default test config with one more queue destination.
	 */
	private static InputStream configWith(String subject) throws Exception {
		// Inserts a new queue element just before PAY's, so the new subject joins the same queue
		// list with the same center. If the default file has no `<queue name="PAY"` text, the XML
		// is left unchanged and the new subject is missing.
		try (InputStream in = ConfigReloadTest.class.getClassLoader().getResourceAsStream("msgframe-config.xml")) {
			String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("<queue name=\"PAY\"",
					"<queue name=\"" + subject + "\" belong=\"center1\" fromCenter=\"center1\"/><queue name=\"PAY\"");
			// The edited XML is returned from memory, so closing the resource stream here has no
			// effect on the result.
			return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static List<String> arrived(String subject) throws Exception {
		return texts(drainBoth(61716, subject));
	}

	@Test
	public void reloadAddsSubjectAndDestroysOldProducersAfterwards() throws Exception {
		MfProducerClient client = new MfProducerClient();
		MsgfDestinationProducer old = client.findDestinationProducer("ORDER");
		MfProducerClient.reloadDestinationProducer(configWith("REFUND"));
		// The same client returns the new producer after the reload, so lookups are not tied to
		// what the client saw before.
		assertNotSame(old, client.findDestinationProducer("ORDER"));
		// The replaced producer has no channels left by the time the reload returns.
		assertTrue(old.getChannels().isEmpty());
		client.send("REFUND", message("refund-1"));
		client.send("ORDER", message("order-1"));
		assertEquals(Arrays.asList("refund-1"), arrived("REFUND"));
		assertEquals(Arrays.asList("order-1"), arrived("ORDER"));
	}

	@Test
	public void invalidConfigKeepsTheOldProducersSending() throws Exception {
		MfProducerClient client = new MfProducerClient();
		MsgfDestinationProducer old = client.findDestinationProducer("ORDER");
		// The truncated XML cannot be parsed; the reload does not throw to the caller, and the old
		// producer stays in place.
		MfProducerClient.reloadDestinationProducer(new ByteArrayInputStream("<msgframe".getBytes(StandardCharsets.UTF_8)));
		assertSame(old, client.findDestinationProducer("ORDER"));
		client.send("ORDER", message("still"));
		assertEquals(Arrays.asList("still"), arrived("ORDER"));
	}

	@Test
	public void configCenterPushReloads() throws Exception {
		// A reload through the config-center callback accepts the same kind of stream and makes
		// the new subject sendable.
		new MsgframeConfigCallBack().reload(configWith("PUSHED"));
		new MfProducerClient().send("PUSHED", message("pushed-1"));
		assertEquals(Arrays.asList("pushed-1"), arrived("PUSHED"));
	}

	@Test
	public void extraSubjectReusesTheFirstDestination() throws Exception {
		// OTHER is not in the config file but is passed to the client, and its sends still arrive
		// on OTHER's real queues.
		MfProducerClient client = new MfProducerClient("OTHER");
		client.send("OTHER", message("other-1"));
		assertEquals(Arrays.asList("other-1"), arrived("OTHER"));
		client.send("ORDER", message("order-2"));
		// ORDER messages keep ORDER as their destination property, so the extra subject does not
		// change how they are labeled.
		assertEquals("ORDER", drainBoth(61716, "ORDER").get(0).getStringProperty("destination"));
	}
}
