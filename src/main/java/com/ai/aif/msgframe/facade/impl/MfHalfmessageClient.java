/*
 * RocketMQ half-message transactional producer: each send routes the message and sends it at once
 * as a half message, and commit or rollback then resolves all of them. Half-message producers are
 * built once, when the class loads, one per configured cluster and keyed by that cluster's first
 * url, and only if a transaction check listener is configured. Each instance records which
 * producer returned which send result, so commit and rollback walk the two lists together. Nothing
 * is buffered; commit sends no new messages.
 */
package com.ai.aif.msgframe.facade.impl;

import com.ai.aif.msgframe.MfProducerTxClient;
import com.ai.aif.msgframe.common.bean.cfg.Cluster;
import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.bean.cfg.MfConfig;
import com.ai.aif.msgframe.common.bean.parser.MfConfigXmlParser;
import com.ai.aif.msgframe.common.ex.IMsgfBroker;
import com.ai.aif.msgframe.common.ex.IProducerProxy;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.core.MsgFChannel;
import com.ai.aif.msgframe.facade.IMsgForTxProducer;
import com.ai.aif.msgframe.rocketmq.IHalfMsgForProducer;
import com.ai.aif.msgframe.rocketmq.RocketMQTranMsgForProducer;
import com.ai.aif.msgframe.route.loadbalance.ILoadBalanceStrategy;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.alibaba.rocketmq.client.producer.TransactionCheckListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MfHalfmessageClient implements IMsgForTxProducer
{
    /**
     * Used only by send, for destination lookup and the load-balance strategy; the no-arg
     * constructor leaves it null.
     */
    private MfProducerTxClient client;
    
    public MfHalfmessageClient(MfProducerTxClient client)
    {
        this.client = client;
    }
    
    public MfHalfmessageClient()
    {
    }
    
    private static final Logger LOG = LoggerFactory.getLogger(MfHalfmessageClient.class);
    
    /**
     * Parsed once when the class loads and shared by all instances.
     */
    private static MfConfig config;
    /**
     * Static, so every instance shares the same producers; each key is the first url of a cluster.
     */
    private static Map<String, IHalfMsgForProducer> producerMap = new HashMap<String, IHalfMsgForProducer>();
    
    /**
     * Filled together after each successful send, so index j in producerList belongs to index j in
     * sendResults.
     */
    private List<IHalfMsgForProducer> producerList = new ArrayList<IHalfMsgForProducer>();
    private List<SendResult> sendResults = new ArrayList<SendResult>();
    
    static
    {
        try
        {
            // The property is used only when it contains ".xml" somewhere after its first
            // character; otherwise the default msgframe-config.xml is loaded.
            if (null == System.getProperty("msgframe.config.path")
                || System.getProperty("msgframe.config.path")
                    .indexOf(".xml") <= 0)
            {
                config = new MfConfigXmlParser().initConfigFile("msgframe-config.xml");
            }
            else
            {
                config = new MfConfigXmlParser().initConfigFile(System.getProperty("msgframe.config.path")
                    .trim());
            }
            
            String transactionCheckListener = config.getTransactionCheckListener();
            RocketMQTranMsgForProducer producer;
            // Without a listener class no producer is created and the map stays empty.
            if (null != transactionCheckListener)
            {
                LOG.info("配置了transactionCheckListener,开始初始化half消息生产者!");
                for (Map.Entry<String, Cluster> entry : config.getClusterList()
                    .entrySet())
                {
                    try
                    {
                        // Each cluster's producer gets its own new listener instance.
                        producer = new RocketMQTranMsgForProducer(entry.getValue(),
                            (TransactionCheckListener)Class.forName(transactionCheckListener)
                                .newInstance());
                        
                        // Only the first url is used as the key, so a broker matches this producer
                        // only if its url equals that entry.
                        producerMap.put(entry.getValue().getUrlList().get(0),
                            producer);
                    }
                    catch (Exception e)
                    {
                        // A cluster that fails to build is logged and left out; the remaining
                        // clusters are still registered.
                        LOG.error("初始化half消息生产者失败,请检查相关配置信息，失败原因:", e);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A config failure is only logged, so the class still loads.
            LOG.error("初始化配置文件数据错误,系统停止", e);
        }
    }
    
    /**
     * Commits only if every half message reported SEND_OK; otherwise nothing is committed and
     * false is returned. An exception in the commit loop, or a message the broker did not commit,
     * also returns false.
     */
    public boolean commit()
        throws MsgFrameClientException
    {
        boolean commitFlag = true;
        try
        {
            for (int i = 0; i < sendResults.size(); i++)
            {
                if (sendResults.get(i).getSendStatus() != SendStatus.SEND_OK)
                {
                    LOG.error("half 消息发送不成功，不能提交事务！");
                    return false;
                }
            }
            for (int j = 0; j < sendResults.size(); j++)
            {
                // commitMessage runs before the &&, so every result is committed even after an
                // earlier one returned false; the flag ends false if any did.
                commitFlag = producerList.get(j).commitMessage(sendResults.get(j)) && commitFlag;
            }
        }
        catch (Exception e)
        {
            commitFlag = false;
            LOG.error("数据提交异常", e);
        }
        
        return commitFlag;
    }
    
    public void sendOrderMsg(String subject, List<MsgFMessage> message)
        throws Exception
    {
    }
    
    /**
     * Sends at once rather than buffering: the strategy picks a channel, the channel picks a
     * broker and the broker picks a proxy for this message.
     */
    public void send(String subject, MsgFMessage message)
        throws Exception
    {
        
        List<MsgFChannel> originChannels = client.findDestinationProducer(subject)
            .getChannels();
        ILoadBalanceStrategy strategy = client.getStrategy();
        IProducerProxy messageProxy = strategy.routeChannel(originChannels)
            .routerBroker()
            .rotuerProxy(message);
        
        LOG.debug("事物消息发送，   发送到的业务主题："
            + messageProxy.getBroker().getDestination().getName()
            + " 发送的小队列:" + messageProxy.getDestinationName() + " 发送的集群："
            + messageProxy.getBroker().getClusterInfo().getName() + " 发送的url:"
            + messageProxy.getBroker().geturl());
        send(message, messageProxy.getBroker(), messageProxy.getBroker()
            .getDestination(), messageProxy.getDestinationName());
    }
    
    private void send(MsgFMessage message, IMsgfBroker broker,
            Destination subject, String queue)
        throws MsgFrameClientException
    {
        String url = broker.geturl();
        // The producer is found by the routed broker's url, so that url must be a key registered
        // while the class loaded.
        IHalfMsgForProducer halfProducer = producerMap.get(url);
        SendResult sr = halfProducer.send(subject.getName(), message);
        LOG.info("half消息发送结果:" + sr);
        // Both are added only after the send succeeds, so the lists stay the same length and
        // in step.
        producerList.add(halfProducer);
        sendResults.add(sr);
    }
    
    /**
     * Rollback also requires every result to be SEND_OK; otherwise nothing is rolled back and
     * false is returned, as it is when the broker did not roll a message back.
     */
    public boolean rollback()
    {
        boolean rollbackFlag = true;
        try
        {
            for (int i = 0; i < sendResults.size(); i++)
            {
                LOG.info("回滚消息：" + sendResults.get(i));
                if (sendResults.get(i).getSendStatus() != SendStatus.SEND_OK)
                {
                    LOG.error("half 消息发送不成功，不能回滚事务！");
                    return false;
                }
            }
            for (int j = 0; j < sendResults.size(); j++)
            {
                // As in commit, rollbackMessage is called for every result, and the flag records
                // whether all of them succeeded.
                rollbackFlag = producerList.get(j).rollbackMessage(sendResults.get(j)) && rollbackFlag;
            }
        }
        catch (Exception e)
        {
            rollbackFlag = false;
            LOG.error("数据提交异常", e);
        }
        return rollbackFlag;
    }
    
    @Override
    public void sendOrderMsg(String subject, MsgFMessage message, String key)
        throws Exception
    {
    }
    
}
