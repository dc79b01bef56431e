package com.ai.aif.msgframe.common.ex;

import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.util.MsgUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Like DefaultDestinationRule, but the real queue names of a destination may be listed in the
 * destination-rule file named by msgframe.destinationRule.path, as DEST=q1,q2.
 */
public class MyDestinationRule extends DefaultDestinationRule {
	private static final Logger LOG = LoggerFactory.getLogger(MyDestinationRule.class);
	private static volatile Map<String, List<String>> DESTINATION_NAMES = new HashMap<String, List<String>>();

	static {
		try {
			initConfig();
		} catch (Exception e) {
			LOG.error("destination rule file load error", e);
		}
	}

	/**
	 * Reads the destination-rule file again; without one, every destination keeps the default
	 * names.
	 */
	public static void initConfig() throws IOException {
		Map<String, List<String>> names = new HashMap<String, List<String>>();
		String path = System.getProperty("msgframe.destinationRule.path");
		InputStream is = path == null ? null : MsgUtil.openFileOrResource(path.trim());
		if (is != null) {
			Properties rules = new Properties();
			try (InputStream in = is) {
				rules.load(in);
			}
			for (String destination : rules.stringPropertyNames()) {
				names.put(destination, Arrays.asList(rules.getProperty(destination).trim().split("\\s*,\\s*")));
			}
		}
		DESTINATION_NAMES = names;
	}

	@Override
	public List<String> makeDestinations(Destination destination) {
		List<String> names = DESTINATION_NAMES.get(destination.getName());
		return names == null ? super.makeDestinations(destination) : new ArrayList<String>(names);
	}
}
