// Stand-in for the RocketMQ 3 client (com.alibaba.rocketmq) over an in-memory broker in this JVM; the served 3.2.6 client lacks sendHalfMessageOne/sendHalfMessageSecond.
package com.alibaba.rocketmq.client.producer;

import com.alibaba.rocketmq.common.message.MessageQueue;

/**
 * Unlike RocketMQ's SendResult, this stub keeps no queue offset and has no setters.
 */
public class SendResult {
    private final SendStatus sendStatus;
    private final String msgId;
    private final MessageQueue messageQueue;

    public SendResult(SendStatus sendStatus, String msgId, MessageQueue messageQueue) {
        this.sendStatus = sendStatus;
        this.msgId = msgId;
        this.messageQueue = messageQueue;
    }

    public SendStatus getSendStatus() {
        return sendStatus;
    }

    public String getMsgId() {
        return msgId;
    }

    public MessageQueue getMessageQueue() {
        return messageQueue;
    }

    @Override
    public String toString() {
        return "SendResult[sendStatus=" + sendStatus + ", msgId=" + msgId + ", messageQueue=" + messageQueue + "]";
    }
}
