// Stand-in for the RocketMQ 3 client (com.alibaba.rocketmq) over an in-memory broker in this JVM; the served 3.2.6 client lacks sendHalfMessageOne/sendHalfMessageSecond.
package com.alibaba.rocketmq.client.producer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;

/**
 * The broker behind one name-server address. Lowering a topic's queue count keeps the messages
 * already stored on the dropped queues readable through queue() and messages().
 */
public class MemoryBroker {
    private static final Map<String, MemoryBroker> BROKERS = new ConcurrentHashMap<>();

    private final String name;
    private final Map<String, Integer> queueCounts = new HashMap<>();
    private final Map<String, List<List<MessageExt>>> queues = new HashMap<>();
    private final Map<String, Pending> pending = new LinkedHashMap<>();

    private static final class Pending {
        final MessageExt msg;
        final TransactionMQProducer producer;

        Pending(MessageExt msg, TransactionMQProducer producer) {
            this.msg = msg;
            this.producer = producer;
        }
    }

    private MemoryBroker(String name) {
        this.name = name;
    }

    /** The broker for this name-server address, created on first use. */
    public static MemoryBroker of(String namesrvAddr) {
        return BROKERS.computeIfAbsent(namesrvAddr, MemoryBroker::new);
    }

    /** All stored messages of the topic, queue by queue (queue 0 first), each queue in arrival order. */
    public synchronized List<MessageExt> messages(String topic) {
        List<MessageExt> all = new ArrayList<>();
        for (List<MessageExt> q : queues.getOrDefault(topic, Collections.emptyList())) {
            all.addAll(q);
        }
        return all;
    }

    /** The stored messages of one queue in arrival order (empty if none). */
    public synchronized List<MessageExt> queue(String topic, int queueId) {
        List<List<MessageExt>> qs = queues.getOrDefault(topic, Collections.emptyList());
        return queueId >= 0 && queueId < qs.size() ? new ArrayList<>(qs.get(queueId)) : new ArrayList<>();
    }

    /** The topic's queue count, 0 if the topic is unknown. */
    public synchronized int queueCount(String topic) {
        return queueCounts.getOrDefault(topic, 0);
    }

    public synchronized int pendingHalfMessages() {
        return pending.size();
    }

    /** Asks each pending half message's producer listener and applies its answer. */
    public void checkTransactionState() {
        List<Pending> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(pending.values());
        }
        for (Pending p : snapshot) {
            TransactionCheckListener listener = p.producer.getTransactionCheckListener();
            if (listener != null) {
                endHalf(p.msg.getMsgId(), listener.checkLocalTransactionState(p.msg));
            }
        }
    }

    synchronized void setQueueCount(String topic, int queueNum) {
        queueCounts.put(topic, queueNum);
        List<List<MessageExt>> qs = queues.computeIfAbsent(topic, t -> new ArrayList<>());
        while (qs.size() < queueNum) {
            qs.add(new ArrayList<>());
        }
    }

    /** The topic's queues in queueId order; an unknown topic gets defaultQueueNums queues. */
    synchronized List<MessageQueue> queues(String topic, int defaultQueueNums) {
        if (!queueCounts.containsKey(topic)) {
            setQueueCount(topic, defaultQueueNums);
        }
        List<MessageQueue> mqs = new ArrayList<>();
        for (int i = 0; i < queueCounts.get(topic); i++) {
            mqs.add(new MessageQueue(topic, name, i));
        }
        return mqs;
    }

    synchronized MessageExt store(Message msg, int queueId) {
        MessageExt stored = new MessageExt(msg, UUID.randomUUID().toString(), queueId);
        queues.get(msg.getTopic()).get(queueId).add(stored);
        return stored;
    }

    synchronized MessageExt addHalf(Message msg, int queueId, TransactionMQProducer producer) {
        MessageExt half = new MessageExt(msg, UUID.randomUUID().toString(), queueId);
        pending.put(half.getMsgId(), new Pending(half, producer));
        return half;
    }

    /** Applies the state to a pending half message; returns it, or null if no such message is pending. */
    synchronized MessageExt endHalf(String msgId, LocalTransactionState state) {
        Pending p = pending.get(msgId);
        if (p == null || state == LocalTransactionState.UNKNOW) {
            return p == null ? null : p.msg;
        }
        pending.remove(msgId);
        if (state == LocalTransactionState.COMMIT_MESSAGE) {
            queues.get(p.msg.getTopic()).get(p.msg.getQueueId()).add(p.msg);
        }
        return p.msg;
    }
}
