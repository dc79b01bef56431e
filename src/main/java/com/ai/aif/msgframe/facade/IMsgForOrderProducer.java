/*
 * Contract for ordered sends to a destination, with an overload that takes a final flag.
 */
package com.ai.aif.msgframe.facade;

import com.ai.aif.msgframe.common.message.MsgFMessage;

public interface IMsgForOrderProducer
{
    void sendByOrder(String destination, MsgFMessage message)
        throws Exception;
    
    void sendByOrder(String destination, MsgFMessage message, boolean finalFlag)
        throws Exception;
}
