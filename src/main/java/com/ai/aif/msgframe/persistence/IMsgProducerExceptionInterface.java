package com.ai.aif.msgframe.persistence;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * Stores a message that could not be sent, when the failure store type is "db".
 */
public interface IMsgProducerExceptionInterface {
	void saveException(String msgId, MsgFMessage message, String topic, String exceptionText) throws Exception;
}
