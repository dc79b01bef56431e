// Stand-in for the RocketMQ 3 client (com.alibaba.rocketmq) over an in-memory broker in this JVM; the served 3.2.6 client lacks sendHalfMessageOne/sendHalfMessageSecond.
package com.alibaba.rocketmq.client.producer;

import java.util.List;

import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageQueue;

public interface MessageQueueSelector {
    MessageQueue select(List<MessageQueue> mqs, Message msg, Object arg);
}
