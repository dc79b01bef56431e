/*
 * Fixed after construction, though the URL list is kept as passed rather than copied.
 * MfConfigXmlParser builds that list by splitting the url attribute on ';', so an absent url gives
 * an empty list.
 */
package com.ai.aif.msgframe.common.bean.cfg;

import java.util.List;

/**
 * One MQ cluster: its type (activemq, rocketmq or kafka) and its URLs.
 */
public class Cluster {
	private final MfConfig parentCfg;
	private final String name;
	private final String type;
	private final List<String> urlList;

	public Cluster(MfConfig parentCfg, String name, String type, List<String> urlList) {
		this.parentCfg = parentCfg;
		this.name = name;
		this.type = type;
		this.urlList = urlList;
	}

	public MfConfig getParentCfg() {
		return parentCfg;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public List<String> getUrlList() {
		return urlList;
	}
}
