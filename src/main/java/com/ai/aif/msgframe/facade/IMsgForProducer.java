/*
 * Contract for sending one message to a named destination.
 */
package com.ai.aif.msgframe.facade;

import com.ai.aif.msgframe.common.message.MsgFMessage;

public interface IMsgForProducer
{
    void send(String destination, MsgFMessage message)
        throws Exception;
}
