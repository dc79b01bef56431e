/*
 * ActiveMQ back end for the buffered transactional producer. Messages passed in by the base commit
 * are written through one transacted JMS session, which realCommit commits and rollback undoes.
 * The session and its connection open on the first send, and each message gets its own short-lived
 * producer. A failed send is retried as configured; when the retries run out, the session is
 * rolled back and the error is rethrown for the base commit to persist.
 */
package com.ai.aif.msgframe.facade.impl;

import com.ai.aif.msgframe.MfProducerTxClient;
import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.bean.cfg.Queue;
import com.ai.aif.msgframe.common.concept.ActiveMQResourcePool;
import com.ai.aif.msgframe.common.ex.IMsgfBroker;
import com.ai.aif.msgframe.common.ex.IProducerProxy;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.core.MsgfResourceCache;

import java.util.List;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivemqMfProducerTxClient extends AbstractMfProducerTxClient
{
    private static final Logger LOG = LoggerFactory.getLogger(ActivemqMfProducerTxClient.class);
    /**
     * Opened on the first send of a transaction and set back to null by commit or rollback, so the
     * next transaction opens a new one.
     */
    private Session session;
    private ActiveMQConnection conn = null;
    
    public ActivemqMfProducerTxClient(MfProducerTxClient client, IProducerProxy proxy)
    {
        super(client, proxy);
    }
    
    public void sendOrderMsg(String subject, List<MsgFMessage> messages)
        throws Exception
    {
    }
    
    @Override
    protected void send(MsgFMessage message, IMsgfBroker broker, Destination subject, String queue)
        throws MsgFrameClientException
    {
        ActiveMQResourcePool pool = broker.getChannel()
            .getCluster().getResourcePool();
        MessageProducer producer = null;
        try
        {
            // The connection is made for the first message's queue and broker url; later messages
            // reuse this session, because the base commit sends every message to the same broker.
            if (session == null)
            {
                conn = pool.createConnection(queue,
                    broker.geturl());
                // true makes the session transacted, so nothing is delivered until session.commit;
                // JMS ignores the acknowledge mode for a transacted session.
                session = conn.createSession(true, Session.AUTO_ACKNOWLEDGE);
                
            }
            
            // A Queue config gets a JMS queue and any other destination a topic, both named by the
            // routed queue name.
            if (subject instanceof Queue)
            {
                producer = session.createProducer(session.createQueue(queue));
                
            }
            else
            {
                producer = session.createProducer(session.createTopic(queue));
            }
            // The routing details are stamped on the message before it is converted, so they
            // travel with the JMS message.
            message.setGlobalCenter(broker.getClusterInfo()
                .getParentCfg()
                .getCenterName());
            message.setCenter(broker.getDestination().getFromCenter());
            message.setCluster(broker.getClusterInfo().getName());
            message.setRealQueueName(queue);
            message.setDestination(broker.getDestination().getName());
            
            producer.send(MessageCovertUtil.transMessage(message));
            producer.close();
            
        }
        catch (Exception e)
        {
            // Counts failed retries. Example: with resendtimes 3 and resenddelay 1000, up to three
            // more sends are tried one second apart, and if all fail flag reaches 3 and the
            // transaction is rolled back; with resendtimes 0 no retry runs and it rolls back at
            // once.
            int flag = 0;
            int resenddelay = MsgfResourceCache.getConfig()
                .getDestinations()
                .getResenddelay();
            int resendTimes = MsgfResourceCache.getConfig()
                .getDestinations()
                .getResendtimes();
            // flag becomes -1 once a resend succeeds
            while (flag < resendTimes && flag > -1)
            {
                try
                {
                    Thread.sleep(resenddelay);
                    // Retries reuse the producer created before the first attempt.
                    producer.send(MessageCovertUtil.transMessage(message));
                    producer.close();
                    flag = -1;
                }
                catch (Exception e2)
                {
                    LOG.error("第" + (flag + 1) + "次尝试发送事务消息失败", e2);
                    flag++;
                }
            }
            if (flag == resendTimes)
            {
                LOG.error("发生错误,数据开始回滚", e);
                rollback();
                throw new MsgFrameClientException("发送异常", e);
            }
            
        }
        
    }
    
    @Override
    public boolean rollback()
        throws MsgFrameClientException
    {
        try
        {
            // Drops the base class's message buffer even when no session was ever opened.
            messages = null;
            if (session != null)
            {
                session.rollback();
                session.close();
                session = null;
            }
            return true;
        }
        catch (Exception e)
        {
            MsgFrameClientException exception = new MsgFrameClientException("事物回滚出错",
                e);
            LOG.error("发生错误", exception);
            // The reference is dropped even when rollback or close failed, so the next send opens
            // a fresh session.
            session = null;
            throw exception;
            
        }
        
    }
    
    /**
     * Commits and closes the session; a commit failure is logged, turned into rollback and thrown,
     * so true means committed.
     */
    @Override
    protected boolean realCommit()
        throws MsgFrameClientException
    {
        try
        {
            // A null session means nothing was sent, and the commit counts as successful.
            if (session != null)
            {
                session.commit();
                session.close();
                session = null;
            }
        }
        catch (JMSException e)
        {
            LOG.error("发生错误,数据开始回滚", e);
            rollback();
            throw new MsgFrameClientException("事务提交异常", e);
        }
        return true;
    }
    
}
