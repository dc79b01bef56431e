// Stand-in for the RocketMQ 3 client (com.alibaba.rocketmq) over an in-memory broker in this JVM; the served 3.2.6 client lacks sendHalfMessageOne/sendHalfMessageSecond.
package com.alibaba.rocketmq.client.producer;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;

public class DefaultMQProducer {
    private final String producerGroup;
    private String namesrvAddr;
    private String instanceName;
    private int defaultTopicQueueNums = 4;
    private final AtomicInteger sendCount = new AtomicInteger();
    private volatile MemoryBroker broker;

    public DefaultMQProducer(String producerGroup) {
        this.producerGroup = producerGroup;
    }

    public void setNamesrvAddr(String namesrvAddr) {
        this.namesrvAddr = namesrvAddr;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getProducerGroup() {
        return producerGroup;
    }

    /** Queue count given to a topic that createTopic did not create. */
    public void setDefaultTopicQueueNums(int defaultTopicQueueNums) {
        this.defaultTopicQueueNums = defaultTopicQueueNums;
    }

    /** Binds this producer to the in-memory broker of its name-server address. */
    public void start() throws MQClientException {
        if (namesrvAddr == null || namesrvAddr.isEmpty()) {
            throw new MQClientException("No name server address set for producer group " + producerGroup);
        }
        broker = MemoryBroker.of(namesrvAddr);
    }

    /** Sets the queue count of newTopic; the key topic is ignored. */
    public void createTopic(String key, String newTopic, int queueNum) throws MQClientException {
        broker().setQueueCount(newTopic, queueNum);
    }

    /** Stores the message on the topic's next queue, round robin per producer. */
    public SendResult send(Message msg) throws MQClientException {
        MemoryBroker b = broker();
        MessageQueue mq = nextQueue(b, msg.getTopic());
        MessageExt stored = b.store(msg, mq.getQueueId());
        return new SendResult(SendStatus.SEND_OK, stored.getMsgId(), mq);
    }

    /** Stores the message on the queue the selector picks from the topic's queues (in queueId order). */
    public SendResult send(Message msg, MessageQueueSelector selector, Object arg) throws MQClientException {
        MemoryBroker b = broker();
        List<MessageQueue> mqs = b.queues(msg.getTopic(), defaultTopicQueueNums);
        MessageQueue mq = selector.select(mqs, msg, arg);
        MessageExt stored = b.store(msg, mq.getQueueId());
        return new SendResult(SendStatus.SEND_OK, stored.getMsgId(), mq);
    }

    MemoryBroker broker() throws MQClientException {
        MemoryBroker b = broker;
        if (b == null) {
            throw new MQClientException("Producer " + producerGroup + " is not started");
        }
        return b;
    }

    MessageQueue nextQueue(MemoryBroker b, String topic) {
        List<MessageQueue> mqs = b.queues(topic, defaultTopicQueueNums);
        return mqs.get(Math.floorMod(sendCount.getAndIncrement(), mqs.size()));
    }
}
