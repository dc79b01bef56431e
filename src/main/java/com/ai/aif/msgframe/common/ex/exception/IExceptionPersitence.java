package com.ai.aif.msgframe.common.ex.exception;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * Receives each message that could not be sent, when the failure store type is "class".
 */
public interface IExceptionPersitence {
	void processException(MsgFMessage message, String centerName, String topic, Exception exception);
}
