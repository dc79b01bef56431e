package com.ai.aif.msgframe.facade;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * Transactional producer: commit or rollback settles whatever send and sendOrderMsg have staged,
 * and sendOrderMsg also carries a routing key.
 */
public abstract interface IMsgForTxProducer extends IMsgForProducer
{
  public abstract boolean commit() throws MsgFrameClientException;

  public abstract boolean rollback() throws MsgFrameClientException;

  public abstract void sendOrderMsg(String subject,
                                    MsgFMessage message,
                                    String key) throws Exception;
}
