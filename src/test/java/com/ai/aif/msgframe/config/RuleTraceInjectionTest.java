/*
 * Runs on rules-config.xml, where a rule file named by msgframe.destinationRule.path lists the
 * real queues for RULED in place of RULED_0. The rule file is a temporary file, so one test can
 * rewrite it and reload to show the mapping is read again. Another test checks that sent messages
 * carry the trace context and the header Stamp adds.
 */
package com.ai.aif.msgframe.config;

import static com.ai.aif.msgframe.Brokers.drain;
import static com.ai.aif.msgframe.Brokers.message;
import static com.ai.aif.msgframe.Brokers.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.aif.msgframe.Brokers;
import com.ai.aif.msgframe.MfProducerClient;
import com.ai.aif.msgframe.common.interfaces.IProsInjectionProcessor;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.jms.Message;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs on rules-config.xml: RULED uses MyDestinationRule, log4x is on and Stamp is the
 * prodInjection class.
 */
public class RuleTraceInjectionTest {
	private static BrokerService broker;
	private static File ruleFile;

	/**
	 * Stamp puts stamped=yes in the header map of each message it processes, and that header is
	 * expected to arrive as a JMS property.
	 */
	public static class Stamp implements IProsInjectionProcessor {
		@Override
		public void process(MsgFMessage message) {
			message.getHeaderMap().put("stamped", "yes");
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		broker = Brokers.startActiveMq(61716);
		// A temporary file lets the test rewrite the rules partway through and deletes them after
		// the class.
		ruleFile = File.createTempFile("msgframe-rule", ".properties");
		// The line gives the subject, then its comma-separated real queue names.
		Files.write(ruleFile.toPath(), "RULED=R_A,R_B".getBytes(StandardCharsets.UTF_8));
		// Both properties are set before any client in this class is built.
		System.setProperty("msgframe.destinationRule.path", ruleFile.getPath());
		System.setProperty("msgframe.config.path", "rules-config.xml");
	}

	@AfterClass
	public static void stop() throws Exception {
		broker.stop();
		ruleFile.delete();
	}

	@Test
	public void ruleFileNamesTheQueuesAndReloadReadsItAgain() throws Exception {
		MfProducerClient client = new MfProducerClient();
		for (int i = 0; i < 6; i++) {
			client.send("RULED", message("m" + i));
		}
		int onA = drain(61716, "R_A", 500).size();
		int onB = drain(61716, "R_B", 500).size();
		// Six sends are split in some way between R_A and R_B; only the total is checked.
		assertEquals(6, onA + onB);
		// An empty RULED_0 shows the rule replaced the default real-queue naming.
		assertTrue(drain(61716, "RULED_0", 200).isEmpty());

		// The file is rewritten first and the same config is reloaded afterward, so the reload
		// picks up the new mapping of R_C only.
		Files.write(ruleFile.toPath(), "RULED=R_C".getBytes(StandardCharsets.UTF_8));
		try (InputStream config = getClass().getClassLoader().getResourceAsStream("rules-config.xml")) {
			MfProducerClient.reloadDestinationProducer(config);
		}
		client.send("RULED", message("after"));
		assertEquals(Arrays.asList("after"), texts(drain(61716, "R_C", 500)));
	}

	@Test
	public void sentMessageCarriesTraceAndInjectedHeader() throws Exception {
		new MfProducerClient().send("RULED", message("traced"));
		List<Message> got = drain(61716, "R_A", 500);
		got.addAll(drain(61716, "R_B", 500));
		// JUnit does not fix the order of tests, so this message goes to R_A or R_B, or to R_C if
		// the reload test ran first; draining all three covers every case.
		got.addAll(drain(61716, "R_C", 500));
		assertEquals(1, got.size());
		// The trace context property is expected to name the producer call type.
		assertTrue(got.get(0).getStringProperty("currentTraceContext").contains("callType=msgFrame_producer"));
		assertEquals("yes", got.get(0).getStringProperty("stamped"));
	}
}
