package com.ai.aif.msgframe.common.amber;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Set-up shared by the code that reads its configuration from the config center.
 */
public final class AmberUtil {
	private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

	private AmberUtil() {
	}

	/**
	 * Whether the environment set-up has run.
	 */
	public static AtomicBoolean getInitialized() {
		return INITIALIZED;
	}

	/**
	 * Gives the config center placeholders their default file names when they are unset.
	 */
	public static void initEnvironmentConfig() {
		if (System.getProperty("msgframe.config.path") == null) {
			System.setProperty("msgframe.config.path", "msgframe-config.xml");
		}
		if (System.getProperty("msgframe.destinationRule.path") == null) {
			System.setProperty("msgframe.destinationRule.path", "msgframe-destinationRule.properties");
		}
	}
}
