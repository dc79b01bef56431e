package com.ai.aif.msgframe.common.ex;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * Sends to one real queue name at one URL.
 */
public interface IProducerProxy {
	void send(MsgFMessage message) throws Exception;

	void sendOrderMsg(MsgFMessage message, String key) throws Exception;

	void removeProxy() throws Exception;

	void destroy() throws Exception;

	IMsgfBroker getBroker();

	String getDestinationName();

	/**
	 * Called when the transport to the MQ server drops; only proxies that follow a transport act.
	 */
	default void transportInterupted() {
	}

	default void transportResumed() {
	}
}
