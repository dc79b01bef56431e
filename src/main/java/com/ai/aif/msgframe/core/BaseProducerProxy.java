/*
 * Base holder for producer proxies that stores the target URL, the real destination name and the
 * owning broker, with getters. The constructor does no connecting, so subclasses open their
 * connections after super returns and use broker to reach the channel and cluster.
 */
package com.ai.aif.msgframe.core;

import com.ai.aif.msgframe.common.ex.IMsgfBroker;
import com.ai.aif.msgframe.common.ex.IProducerProxy;

import javax.jms.JMSException;

/**
 * 架构图的Producer表示，生产者代理的基础类（所有消息容器生产者代理继承此类）
 *
 */
public abstract class BaseProducerProxy implements IProducerProxy{
	protected String url;
	protected String destinationName;
	protected IMsgfBroker broker;
	
	public BaseProducerProxy(String url, String destinationName, IMsgfBroker brokerProducer) throws JMSException {
		super();
		this.url = url;
		this.destinationName = destinationName;
		this.broker = brokerProducer;
	}

	public String getDestinationName() {
		return destinationName;
	}

	public String getUrl() {
		return url;
	}

	public IMsgfBroker getBroker() {
		return broker;
	}

	@Override
	public String toString() {
		return "BaseProducerProxy [url=" + url + ", destinationName=" + destinationName + ", broker=" + broker + "]";
	}	
}
