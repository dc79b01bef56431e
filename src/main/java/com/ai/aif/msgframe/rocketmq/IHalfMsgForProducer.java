/*
 * Declares a two-phase transactional send: send returns a SendResult, which is later passed to
 * commitMessage or rollbackMessage to settle that message.
 */
package com.ai.aif.msgframe.rocketmq;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.alibaba.rocketmq.client.producer.SendResult;

public interface IHalfMsgForProducer {
	SendResult send(String subject,MsgFMessage message) throws MsgFrameClientException;
	boolean commitMessage(SendResult sendResult);
	boolean rollbackMessage(SendResult sendResult);
}
