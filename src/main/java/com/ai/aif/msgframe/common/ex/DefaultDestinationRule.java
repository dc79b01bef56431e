package com.ai.aif.msgframe.common.ex;

import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Spreads a destination NAME over NAME_0 .. NAME_{n-1}, n being the configured number (at least
 * 1), and lets every proxy carry every message.
 */
public class DefaultDestinationRule implements IDestinationRule {

	@Override
	public List<String> makeDestinations(Destination destination) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < Math.max(1, destination.getParent().getNumber()); i++) {
			names.add(destination.getName() + "_" + i);
		}
		return names;
	}

	@Override
	public List<IProducerProxy> getSendProducerProxy(List<IProducerProxy> proxyList, MsgFMessage message) {
		return proxyList;
	}
}
