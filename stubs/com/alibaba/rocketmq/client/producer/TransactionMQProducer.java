// Stand-in for the RocketMQ 3 client (com.alibaba.rocketmq) over an in-memory broker in this JVM; the served 3.2.6 client lacks sendHalfMessageOne/sendHalfMessageSecond.
package com.alibaba.rocketmq.client.producer;

import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;

public class TransactionMQProducer extends DefaultMQProducer {
    private volatile TransactionCheckListener transactionCheckListener;

    public TransactionMQProducer(String producerGroup) {
        super(producerGroup);
    }

    public void setTransactionCheckListener(TransactionCheckListener transactionCheckListener) {
        this.transactionCheckListener = transactionCheckListener;
    }

    TransactionCheckListener getTransactionCheckListener() {
        return transactionCheckListener;
    }

    /** Leaves the message pending on the broker (not readable) on the topic's next queue. */
    public SendResult sendHalfMessageOne(Message msg) throws MQClientException {
        MemoryBroker b = broker();
        MessageQueue mq = nextQueue(b, msg.getTopic());
        MessageExt half = b.addHalf(msg, mq.getQueueId(), this);
        return new SendResult(SendStatus.SEND_OK, half.getMsgId(), mq);
    }

    /** COMMIT_MESSAGE stores the pending message, ROLLBACK_MESSAGE drops it, UNKNOW leaves it pending. */
    public TransactionSendResult sendHalfMessageSecond(SendResult sendResult, LocalTransactionState state)
            throws MQClientException {
        MessageExt half = broker().endHalf(sendResult.getMsgId(), state);
        if (half == null) {
            throw new MQClientException("No pending half message with id " + sendResult.getMsgId());
        }
        return new TransactionSendResult(SendStatus.SEND_OK, half.getMsgId(), sendResult.getMessageQueue(), state);
    }
}
