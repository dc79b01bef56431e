/*
 * The four root attributes are fixed at construction. The center and cluster maps are filled
 * afterwards through their getters, and the destinations, persistence and properties sections
 * through setters. Those sections stay null until set, and MfConfigXmlParser sets all three.
 * Because the maps are LinkedHashMaps, they iterate in insertion order, and putting a repeated
 * name replaces the earlier value while keeping its first position.
 */
package com.ai.aif.msgframe.common.bean.cfg;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The whole msgframe configuration, as read from msgframe-config.xml.
 */
public class MfConfig {
	private final String centerName;
	private final boolean log4x;
	private final String prodInjection;
	private final String transactionCheckListener;
	/**
	 * Filled by the parser in file order, so iteration follows the XML.
	 */
	private final Map<String, Center> centerList = new LinkedHashMap<String, Center>();
	private final Map<String, Cluster> clusterList = new LinkedHashMap<String, Cluster>();
	/**
	 * Null until setDestinations is called.
	 */
	private Destinations destinations;
	private PersistenceCfg persistence;
	private PropertiesCfg properties;

	public MfConfig(String centerName, boolean log4x, String prodInjection, String transactionCheckListener) {
		this.centerName = centerName;
		this.log4x = log4x;
		this.prodInjection = prodInjection;
		this.transactionCheckListener = transactionCheckListener;
	}

	public String getCenterName() {
		return centerName;
	}

	public boolean isLog4x() {
		return log4x;
	}

	public String getProdInjection() {
		return prodInjection;
	}

	public String getTransactionCheckListener() {
		return transactionCheckListener;
	}

	/**
	 * Center name to center.
	 */
	public Map<String, Center> getCenterList() {
		return centerList;
	}

	/**
	 * Cluster name to cluster, in file order.
	 */
	public Map<String, Cluster> getClusterList() {
		return clusterList;
	}

	public Destinations getDestinations() {
		return destinations;
	}

	public void setDestinations(Destinations destinations) {
		this.destinations = destinations;
	}

	public PersistenceCfg getPersistence() {
		return persistence;
	}

	public void setPersistence(PersistenceCfg persistence) {
		this.persistence = persistence;
	}

	public PropertiesCfg getProperties() {
		return properties;
	}

	public void setProperties(PropertiesCfg properties) {
		this.properties = properties;
	}
}
