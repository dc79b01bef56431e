/*
 * Loads the producer config through the config type "amber", using the amber directory under the
 * test resources as its local files. It then checks that FROM_CENTER, a subject defined there,
 * delivers to its real queue FROM_CENTER_0.
 */
package com.ai.aif.msgframe.config;

import static com.ai.aif.msgframe.Brokers.drain;
import static com.ai.aif.msgframe.Brokers.message;
import static com.ai.aif.msgframe.Brokers.texts;
import static org.junit.Assert.assertEquals;

import com.ai.aif.msgframe.Brokers;
import com.ai.aif.msgframe.MfProducerClient;

import java.io.File;
import java.util.Arrays;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

public class AmberConfigTest {

	@Test
	public void configIsReadFromTheConfigCenter() throws Exception {
		BrokerService broker = Brokers.startActiveMq(61716);
		// All three properties are set before the client is built, which is when the config is
		// read.
		System.setProperty("msgframe.config.type", "amber");
		System.setProperty("msgframe.config.path", "msgframe-amber.xml");
		// Converting through toURI to a File turns the classpath URL into a plain file path, with
		// any escaped characters such as spaces decoded.
		System.setProperty("amber.local.dir", new File(getClass().getResource("/amber").toURI()).getPath());
		new MfProducerClient().send("FROM_CENTER", message("from center"));
		assertEquals(Arrays.asList("from center"), texts(drain(61716, "FROM_CENTER_0", 500)));
		broker.stop();
	}
}
