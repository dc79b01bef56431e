/*
 * Buffers transactional messages per subject and, on commit, sends them through one shared
 * producer proxy, leaving the actual write and broker commit to a subclass. send and sendOrderMsg
 * only fill the messages map. commit takes the channels common to all buffered subjects, picks a
 * public proxy by the order key or by the load-balance strategy, calls the subclass send for each
 * message and then calls realCommit. Each message goes to the public proxy's broker but keeps the
 * destination and queue name of its own routed proxy. Failures are handed to the configured
 * exception persistence before being rethrown.
 */
package com.ai.aif.msgframe.facade.impl;

import com.ai.aif.msgframe.MfProducerTxClient;
import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.ex.IMsgfBroker;
import com.ai.aif.msgframe.common.ex.IProducerProxy;
import com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.core.MsgFChannel;
import com.ai.aif.msgframe.core.MsgfResourceCache;
import com.ai.aif.msgframe.facade.IMsgForTxProducer;
import com.ai.aif.msgframe.persistence.IMsgProducerExceptionInterface;
import com.ai.aif.msgframe.persistence.impl.MsgProducerExceptionImpl;
import com.ai.aif.msgframe.route.loadbalance.ILoadBalanceStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMfProducerTxClient implements
        IMsgForTxProducer {

    private static final Logger LOG = LoggerFactory
            .getLogger(AbstractMfProducerTxClient.class);
    /**
     * Maps each subject to its messages in arrival order; commit sets it to null when it ends, and
     * a subclass rollback may also null it.
     */
    protected Map<String, List<MsgFMessage>> messages = new HashMap<String, List<MsgFMessage>>();
    private MfProducerTxClient client;
    /**
     * Order key taken from the first sendOrderMsg of the transaction; when it is set, commit
     * routes by it instead of by the load-balance strategy.
     */
    private String key;
    /**
     * Set by exInit only for the "class" persistence type; otherwise it stays null.
     */
    private IExceptionPersitence exceptionPersitence;
    /**
     * Set by exInit only for the "db" persistence type; otherwise it stays null.
     */
    private IMsgProducerExceptionInterface producerExcep;

    /**
     * Leaves client and both persistence handlers null.
     */
    public AbstractMfProducerTxClient() {

    }

    /**
     * The proxy argument is not stored; only the client is kept, and exception persistence is set
     * up from the shared config.
     */
    public AbstractMfProducerTxClient(MfProducerTxClient client,
            IProducerProxy proxy) {
        this.client = client;
        exInit();
    }

    /**
     * Chooses the exception persistence from the shared config: "db" builds the database
     * implementation and "class" instantiates the configured class by reflection; any other type,
     * or persistence switched off, leaves both handlers null.
     */
    private void exInit() {
        if (MsgfResourceCache.getConfig().getPersistence()
                .getExceptionPersistence()
                .isExceptionPersitence()) {
            if ("db".equals(MsgfResourceCache.getConfig().getPersistence()
                    .getExceptionPersistence()
                    .getExceptionType())) {
                producerExcep = new MsgProducerExceptionImpl(
                        MsgfResourceCache.getConfig());
            }
            else if ("class".equals(MsgfResourceCache.getConfig()
                    .getPersistence()
                    .getExceptionPersistence()
                    .getExceptionType())) {
                try {
                    exceptionPersitence = (IExceptionPersitence) Class.forName(
                            MsgfResourceCache.getConfig().getPersistence()
                                    .getExceptionPersistence()
                                    .getProducerExceptionClass())
                            .newInstance();
                }
                catch (Exception e) {
                    // A failed reflective load is only logged, which leaves exceptionPersitence
                    // null.
                    LOG.error("生产者实例化持久化类异常！", e);
                }
            }
        }
    }

    public final boolean commit() throws MsgFrameClientException {
        IProducerProxy messageProxy = null;
        Map<String, List<MsgFMessage>> buffered = messages;
        try {
            List<MsgFChannel> originChannels = null;// 大集合，再交集就只剩小集了
            // The first subject's channel list becomes the starting set. Each later subject's
            // producer is given that same list through intersectionChannel, and the variable is
            // never reassigned, so the routing below uses whatever that list holds afterwards.
            for (String subject : messages.keySet()) {
                if (originChannels == null) {
                    originChannels = client.findDestinationProducer(subject)
                            .getChannels();
                }
                else {
                    client.findDestinationProducer(subject)
                            .intersectionChannel(originChannels);
                }
            }
            // An empty list means the buffered subjects share no cluster, so a single transaction
            // cannot span them.
            if (originChannels.isEmpty()) {
                throw new MsgFrameClientException(messages.keySet().toString()
                        + "没找到公共的集群，不能发起事物消息！");
            }
            ILoadBalanceStrategy strategy = client.getStrategy();
            IProducerProxy publicProxy = null;
            if (null != key) {
                // 保证相同key 在同一分区发送
                publicProxy = routePublicProxy(originChannels, key);
            }
            else {
                // Without a key, the strategy picks a channel, then a broker from that channel's
                // list, then one of that broker's producer proxies.
                publicProxy = strategy.routeProducerProxy(strategy
                        .routeBrokerProducer(
                                strategy.routeChannel(originChannels)
                                        .getBrokerList())
                        .getProducerProxyList());
            }
            // Each message is routed separately to find its own destination and queue name, but
            // every send goes to the public proxy's broker, so all messages of the transaction
            // travel over one broker.
            for (Map.Entry<String, List<MsgFMessage>> entry : messages.entrySet()) {
                for (MsgFMessage message : entry.getValue()) {
                    // With a key, routing uses this subject's full channel list rather than the
                    // common one.
                    if (null != key) {
                        List<MsgFChannel> msgFChannels = client
                                .findDestinationProducer(entry.getKey())
                                .getChannels();
                        messageProxy = routeMessageProxy(msgFChannels, key,
                                message);
                    }
                    else {
                        // Without a key, the subject's producer does its own channel, broker and
                        // proxy routing for this message.
                        messageProxy = client
                                .findDestinationProducer(entry.getKey())
                                .routerMsgFChannel().routerBroker()
                                .rotuerProxy(message);
                    }
                    LOG.debug("事物消息发送，   发送到的业务主题："
                            + messageProxy.getBroker().getDestination()
                                    .getName()
                            + " 发送的小队列:"
                            + messageProxy.getDestinationName()
                            + " 发送的集群："
                            + publicProxy.getBroker().getClusterInfo().getName()
                            + " 发送的url:" + publicProxy.getBroker().geturl());
                    send(message, publicProxy.getBroker(),
                            messageProxy.getBroker().getDestination(),
                            messageProxy.getDestinationName());
                }
            }
            // Runs only after every buffered message was sent without an exception.
            realCommit();
        }
        catch (Exception e) {
            // Must run before the finally block clears messages. The recorded topic is the last
            // routed message's destination, or empty if routing failed before any message.
            // A failed send's rollback() has already dropped the buffer, so it is put back first.
            messages = buffered;
            saveException(messageProxy, e);
            throw new MsgFrameClientException("消息提交事务异常", e);
        }
        finally {
            // Clears the buffer and the order key whether commit succeeded or failed.
            messages = null;
            key = null;
        }
        // Every failure throws above, so reaching here means committed.
        return true;
    }

    /**
     * Called once, after all sends; subclasses finish the broker transaction here.
     */
    protected abstract boolean realCommit() throws MsgFrameClientException;

    /**
     * Writes one message to the given broker under the routed destination and queue name; a
     * subclass may roll back and throw on failure.
     */
    protected abstract void send(MsgFMessage message, IMsgfBroker broker,
            Destination destination, String destinationName)
            throws MsgFrameClientException;

    /**
     * Only buffers the message under its subject; nothing reaches a broker until commit.
     */
    public final void send(String subject, MsgFMessage message)
            throws Exception {
        if (messages.get(subject) == null) {
            messages.put(subject, new ArrayList<MsgFMessage>());
        }
        messages.get(subject).add(message);
    }

    /**
     * Buffers the same way as send. The key is taken only from the first call, so later keys in
     * the same transaction are ignored until commit clears it.
     */
    public void sendOrderMsg(String subject, MsgFMessage message, String key)
            throws Exception {
        if (null == this.key) {
            this.key = key;
        }
        if (messages.get(subject) == null) {
            messages.put(subject, new ArrayList<MsgFMessage>());
        }
        messages.get(subject).add(message);
    }

    /**
     * Saves every buffered message, not just the one that failed, through the handler chosen by
     * config; a handler's own failure is logged or printed and never rethrown.
     */
    private void saveException(IProducerProxy messageProxy, Exception e) {
        String topic = "";
        if (null != messageProxy) {
            topic = messageProxy.getBroker().getDestination().getName();
        }
        for (Map.Entry<String, List<MsgFMessage>> entry : messages.entrySet()) {
            for (MsgFMessage message : entry.getValue()) {
                // Re-reads the config for each message, so it takes the same "db" or "class"
                // branch that exInit used to create the handler.
                if (MsgfResourceCache.getConfig().getPersistence()
                        .getExceptionPersistence()
                        .isExceptionPersitence()) {
                    if ("db".equals(MsgfResourceCache.getConfig()
                            .getPersistence()
                            .getExceptionPersistence()
                            .getExceptionType())) {
                        try {
                            producerExcep.saveException(message.getMsgId(),
                                    message, topic, e.toString());
                        }
                        catch (Exception e1) {
                            LOG.error("异常消息持久化异常", e1);
                        }
                    }
                    else if ("class".equals(MsgfResourceCache.getConfig()
                            .getPersistence()
                            .getExceptionPersistence()
                            .getExceptionType())) {
                        try {
                            exceptionPersitence.processException(message,
                                    MsgfResourceCache.getConfig()
                                            .getCenterName(),
                                    topic, e);
                        }
                        catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }

            }

        }

    }

    /**
     * Picks the shared proxy from the key alone, so the same key always gets the same proxy for
     * the same lists. Example: key "ab" sums to 97+98=195, so with 2 channels the channel index is
     * 195%2=1 and with 3 brokers the broker index is 195%3=0; "ab".hashCode() is 3105, so with 4
     * proxies the proxy index is 3105%4=1.
     */
    private IProducerProxy routePublicProxy(
            List<MsgFChannel> originChannels,
            String key) throws MsgFrameClientException {
        int channelIndex = -1;
        int brokerIndex = -1;
        int publicProducerIndex = -1;
        // Channel and broker both come from this sum, so keys with equal character sums, such as
        // "ab" and "ba", land on the same channel and broker.
        int SumAscii = getSumAscii(key);
        int hashCodeValue = Math.abs(key.intern().hashCode());

        // commit has already rejected an empty channel list, so this modulo has a non-zero
        // divisor.
        channelIndex = SumAscii % originChannels.size();
        if (channelIndex != -1) {
            MsgFChannel txChannel = originChannels.get(channelIndex);
            List<IMsgfBroker> txBrokerList = txChannel.getBrokerList();// 小集合，在大集合之中
            // 第一次分区

            brokerIndex = SumAscii % txBrokerList.size();

            if (brokerIndex != -1) {
                List<IProducerProxy> publicProxyList = txBrokerList.get(
                        brokerIndex)
                        .getProducerProxyList();
                // The proxy index uses the key's hash rather than the sum, so "ab" and "ba"
                // (hashes 3105 and 3135) can still pick different proxies.
                publicProducerIndex = hashCodeValue % publicProxyList.size();
                if (publicProducerIndex != -1) {
                    return publicProxyList.get(publicProducerIndex);
                }
                else {
                    throw new MsgFrameClientException(messages.keySet()
                            .toString()
                            + "没找到公共的broker，不能发起事物消息！");
                }
            }
            else {
                throw new MsgFrameClientException(messages.keySet().toString()
                        + "没找到公共的broker，不能发起事物消息！");
            }
        }
        else {
            throw new MsgFrameClientException(messages.keySet().toString()
                    + "没找到公共的集群，不能发起事物消息！");
        }

    }

    /**
     * Uses the same key arithmetic as routePublicProxy, but over one subject's channels, and only
     * after the broker's rule has filtered the proxies for this message.
     */
    private IProducerProxy routeMessageProxy(
            List<MsgFChannel> msgFChannels,
            String key,
            MsgFMessage message) throws MsgFrameClientException {
        int keyHashCode = Math.abs(key.intern().hashCode());

        int msgFChannelIndex = -1;
        int msgBrokerIndex = -1;
        int msgProxyIndex = -1;
        int SumAscii = getSumAscii(key);
        msgFChannelIndex = SumAscii % msgFChannels.size();
        if (msgFChannelIndex != -1) {
            List<IMsgfBroker> brokerList = msgFChannels.get(msgFChannelIndex)
                    .getBrokerList();
            msgBrokerIndex = SumAscii % brokerList.size();
            if (msgBrokerIndex != -1) {
                List<IProducerProxy> msgProxyList = brokerList.get(
                        msgBrokerIndex)
                        .getProducerProxyList();
                // The broker's rule gets a copy of the proxy list, so changes it makes to its
                // argument leave the broker's own list untouched; the key's hash then indexes the
                // list the rule returns.
                msgProxyList = brokerList.get(msgBrokerIndex)
                        .getRule()
                        .getSendProducerProxy(
                                new ArrayList<IProducerProxy>(msgProxyList),
                                message);
                msgProxyIndex = keyHashCode % msgProxyList.size();
                if (msgProxyIndex != -1) {
                    return msgProxyList.get(msgProxyIndex);
                }
                else {
                    throw new MsgFrameClientException(messages.keySet()
                            .toString()
                            + "没找到公共的broker，不能发起事物消息！");
                }
            }
            else {
                throw new MsgFrameClientException(messages.keySet().toString()
                        + "没找到公共的broker，不能发起事物消息！");
            }
        }
        else {
            throw new MsgFrameClientException(messages.keySet().toString()
                    + "没找到公共的集群，不能发起事物消息！");
        }
    }

    /**
     * Adds up the UTF-16 char values of the key, for example 195 for "ab"; an empty key gives 0,
     * so index 0 is chosen for both channel and broker.
     */
    private int getSumAscii(String key) {
        char[] keyArray = key.toCharArray();
        int SumAscii = 0;
        for (int i = 0; i < keyArray.length; i++) {
            SumAscii = SumAscii + keyArray[i];
        }
        if (SumAscii == 0 && key.length() > 0) {
            SumAscii = key.charAt(key.length() - 1);
        }
        return Math.abs(SumAscii);
    }
}
