// Stand-in for the RocketMQ 3 client (com.alibaba.rocketmq) over an in-memory broker in this JVM; the served 3.2.6 client lacks sendHalfMessageOne/sendHalfMessageSecond.
package com.alibaba.rocketmq.common.message;

/** A message as the broker stores it: a copy of the sent message plus its id and queue id. */
public class MessageExt extends Message {
    private final String msgId;
    private final int queueId;

    public MessageExt(Message msg, String msgId, int queueId) {
        super(msg.getTopic(), msg.getTags(), msg.getKeys(), msg.getBody());
        userProperties.putAll(msg.userProperties);
        this.msgId = msgId;
        this.queueId = queueId;
    }

    public String getMsgId() {
        return msgId;
    }

    public int getQueueId() {
        return queueId;
    }
}
