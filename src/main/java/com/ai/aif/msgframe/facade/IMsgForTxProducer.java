/*
 * Extends the plain send contract with commit and rollback, which end a transaction, and
 * sendOrderMsg, which attaches a routing key to a message.
 */
package com.ai.aif.msgframe.facade;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;

public interface IMsgForTxProducer extends IMsgForProducer
{
  boolean commit() throws MsgFrameClientException;

  boolean rollback() throws MsgFrameClientException;

  void sendOrderMsg(String subject,
                    MsgFMessage message,
                    String key) throws Exception;
}
