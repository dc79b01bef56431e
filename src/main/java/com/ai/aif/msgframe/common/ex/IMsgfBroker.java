/*
 * Declares what a broker offers: plain and keyed ordered sends, picking a proxy for a message
 * through rotuerProxy or ruoter, and keeping its proxy list. It also gives access to its URL,
 * channel, destination, cluster and IDestinationRule, whose getSendProducerProxy can narrow the
 * proxies allowed for a message.
 */
package com.ai.aif.msgframe.common.ex;

import com.ai.aif.msgframe.common.bean.cfg.Cluster;
import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.util.List;

/**
 * Sends for one URL of a channel through its producer proxies.
 */
public interface IMsgfBroker {
	void send(MsgFMessage message) throws Exception;

	void sendOrderMsg(MsgFMessage message, String key) throws Exception;

	IProducerProxy rotuerProxy(MsgFMessage message) throws MsgFrameClientException;

	IProducerProxy ruoter(MsgFMessage message) throws Exception;

	void addProxy(IProducerProxy proxy);

	void removeProxy(IProducerProxy proxy);

	List<IProducerProxy> getProducerProxyList();

	String geturl();

	IMsgFChannel getChannel();

	Destination getDestination();

	Cluster getClusterInfo();

	IDestinationRule getRule();

	void destroy() throws Exception;
}
