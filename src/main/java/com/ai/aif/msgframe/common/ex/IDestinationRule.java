package com.ai.aif.msgframe.common.ex;

import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.util.List;

/**
 * Decides the real queue names of a destination and which proxies may carry a message.
 */
public interface IDestinationRule {
	List<String> makeDestinations(Destination destination);

	List<IProducerProxy> getSendProducerProxy(List<IProducerProxy> proxyList, MsgFMessage message);
}
