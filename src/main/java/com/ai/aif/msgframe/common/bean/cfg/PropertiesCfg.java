package com.ai.aif.msgframe.common.bean.cfg;

import java.util.Properties;

/**
 * The &lt;properties&gt; section: settings handed to the Kafka producer.
 */
public class PropertiesCfg {
	private final Properties prducerProperties = new Properties();

	public Properties getPrducerProperties() {
		return prducerProperties;
	}
}
