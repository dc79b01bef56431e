/*
 * Picks an element uniformly at random from each list using Math.random, keeping no state between
 * calls.
 */
package com.ai.aif.msgframe.route.loadbalance;

import com.ai.aif.msgframe.common.ex.IMsgfBroker;
import com.ai.aif.msgframe.common.ex.IProducerProxy;
import com.ai.aif.msgframe.core.MsgFChannel;

import java.util.List;

public class RandomStrategy extends AbstractStrategy implements ILoadBalanceStrategy{

	@Override
	public MsgFChannel routeChannel(List<MsgFChannel> channels) {
		// Math.random() is in [0,1), so the product truncates to 0..size-1; for example, 0.99 * 3
		// = 2.97 gives 2. An empty list yields index 0 and get throws.
		return channels.get((int)(Math.random()*channels.size()));
	}

	@Override
	public IProducerProxy routeProducerProxy(List<IProducerProxy> proxyList) {
		return proxyList.get((int)(Math.random()*proxyList.size()));
	}

	@Override
	public IMsgfBroker routeBrokerProducer(List<IMsgfBroker> brokerProducerList) {
		return brokerProducerList.get((int)(Math.random()*brokerProducerList.size()));
	}

}
