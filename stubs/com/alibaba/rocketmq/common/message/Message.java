// Stand-in for the RocketMQ 3 client (com.alibaba.rocketmq) over an in-memory broker in this JVM; the served 3.2.6 client lacks sendHalfMessageOne/sendHalfMessageSecond.
package com.alibaba.rocketmq.common.message;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a message's topic, tags, keys, body and user properties; unlike RocketMQ's Message, this
 * stub lets only the keys change after construction.
 */
public class Message {
    private final String topic;
    private final String tags;
    private String keys;
    private final byte[] body;
    final Map<String, String> userProperties = new HashMap<>();

    public Message(String topic, String tags, String keys, byte[] body) {
        this.topic = topic;
        this.tags = tags;
        this.keys = keys;
        this.body = body;
    }

    public void putUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    public String getUserProperty(String name) {
        return userProperties.get(name);
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }

    public String getTopic() {
        return topic;
    }

    public String getTags() {
        return tags;
    }

    public String getKeys() {
        return keys;
    }

    public byte[] getBody() {
        return body;
    }
}
