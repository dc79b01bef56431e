/*
 * Declares what a channel offers: plain and ordered sends, where the ordered form also takes an
 * index and a key, picking a broker through routerBroker, and keeping a broker list through
 * addBroker and removeBroker. It also gives access to its cluster, its destination and the
 * MsgfDestinationProducer that owns it.
 */
package com.ai.aif.msgframe.common.ex;

import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.concept.MsgfCluster;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.core.MsgfBroker;
import com.ai.aif.msgframe.core.MsgfDestinationProducer;

import java.util.List;

/**
 * The brokers of one cluster that carry one destination.
 */
public interface IMsgFChannel {
	void send(MsgFMessage message) throws Exception;

	void sendOrderMsg(MsgFMessage message, int index, String key) throws Exception;

	IMsgfBroker routerBroker() throws MsgFrameClientException;

	MsgfDestinationProducer getDestinationProducer();

	MsgfCluster getCluster();

	void addBroker(MsgfBroker brokerProducer);

	void removeBroker(MsgfBroker brokerProducer);

	List<IMsgfBroker> getBrokerList();

	Destination getdestination();

	void destroy() throws Exception;
}
