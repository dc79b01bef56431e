package com.ai.aif.msgframe.common.bean.cfg;

/**
 * A center: the comma-separated names of the clusters it contains.
 */
public class Center {
	private final String containClusters;

	public Center(String containClusters) {
		this.containClusters = containClusters;
	}

	public String getContainClusters() {
		return containClusters;
	}
}
