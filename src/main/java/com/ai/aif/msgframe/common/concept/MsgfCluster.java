package com.ai.aif.msgframe.common.concept;

import com.ai.aif.msgframe.common.bean.cfg.Cluster;

/**
 * A configured cluster together with the ActiveMQ connections opened to it.
 */
public class MsgfCluster {
	private final Cluster clusterInfo;
	private final ActiveMQResourcePool resourcePool = new ActiveMQResourcePool();

	public MsgfCluster(Cluster clusterInfo) {
		this.clusterInfo = clusterInfo;
	}

	public Cluster getClusterInfo() {
		return clusterInfo;
	}

	public ActiveMQResourcePool getResourcePool() {
		return resourcePool;
	}
}
