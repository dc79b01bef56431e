// Stand-in for the RocketMQ 3 client (com.alibaba.rocketmq) over an in-memory broker in this JVM; the served 3.2.6 client lacks sendHalfMessageOne/sendHalfMessageSecond.
package com.alibaba.rocketmq.client.exception;

public class MQClientException extends Exception {
    public MQClientException(String message) {
        super(message);
    }
}
