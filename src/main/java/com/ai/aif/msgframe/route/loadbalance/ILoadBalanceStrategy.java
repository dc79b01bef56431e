/*
 * Contract for choosing one channel, producer proxy or broker from a list; each implementation
 * decides how the element is picked.
 */
package com.ai.aif.msgframe.route.loadbalance;

import com.ai.aif.msgframe.common.ex.IMsgfBroker;
import com.ai.aif.msgframe.common.ex.IProducerProxy;
import com.ai.aif.msgframe.core.MsgFChannel;

import java.util.List;

public interface ILoadBalanceStrategy {
	public MsgFChannel routeChannel(List<MsgFChannel> channels);
	public IProducerProxy routeProducerProxy(List<IProducerProxy> proxyList);
	public IMsgfBroker routeBrokerProducer(List<IMsgfBroker> brokerProducerList);
}
