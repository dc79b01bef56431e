// Stand-in for the RocketMQ 3 client (com.alibaba.rocketmq) over an in-memory broker in this JVM; the served 3.2.6 client lacks sendHalfMessageOne/sendHalfMessageSecond.
package com.alibaba.rocketmq.client.producer;

import com.alibaba.rocketmq.common.message.MessageQueue;

public class TransactionSendResult extends SendResult {
    private final LocalTransactionState localTransactionState;

    public TransactionSendResult(SendStatus sendStatus, String msgId, MessageQueue messageQueue,
            LocalTransactionState localTransactionState) {
        super(sendStatus, msgId, messageQueue);
        this.localTransactionState = localTransactionState;
    }

    @Override
    public String toString() {
        return "TransactionSendResult[sendStatus=" + getSendStatus() + ", msgId=" + getMsgId()
                + ", messageQueue=" + getMessageQueue() + ", localTransactionState=" + localTransactionState + "]";
    }
}
