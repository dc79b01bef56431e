/*
 * Wraps a JMS producer on an ActiveMQ connection for one real queue or topic name at one broker
 * URL. Construction opens the connection, session and producer and registers a transport listener.
 * Sends stamp routing fields on the message, convert it with MessageCovertUtil and pass it to the
 * producer. Transport interruption and resumption remove this proxy from the owning MsgfBroker and
 * add it back, so routing skips proxies whose transport has been interrupted.
 */
package com.ai.aif.msgframe.activemq;

import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.bean.cfg.Queue;
import com.ai.aif.msgframe.common.ex.IMsgfBroker;
import com.ai.aif.msgframe.common.ex.IProducerProxy;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.core.BaseProducerProxy;
import com.ai.aif.msgframe.core.MsgFChannel;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.transport.TransportListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ActiveMQ的消息生产者代理
 *
 */
public class ActivemqProducerProxy extends BaseProducerProxy implements IProducerProxy {
	private static final Logger LOG = LoggerFactory.getLogger(ActivemqProducerProxy.class);
	private MessageProducer producer;

	private ActiveMQConnection conn = null;
	private Session session = null;


	public ActivemqProducerProxy(String url, String destinationName, IMsgfBroker brokerProducer) throws JMSException,
			MsgFrameClientException {
		super(url, destinationName, brokerProducer);
		// Connecting happens inside the constructor, so an unreachable broker makes construction
		// throw; MsgFChannel catches that and, for activemq, hands the URL to the reconnect
		// utility.
		init();
	}

    private void init() throws JMSException,
            MsgFrameClientException {
        LOG.info("\u521d\u59cb\u5316\u751f\u4ea7\u8005\u4ee3\u7406\uff0c\u961f\u5217\u540d\u79f0\uff1a" + this.destinationName + " MQ\u5730\u5740\uff1a" + this.url);
        Destination destination = ((MsgFChannel) this.broker.getChannel()).getDestinationProducer().getDestination();
        conn = this.broker.getChannel().getCluster().getResourcePool()
                .createConnection(this.destinationName, this.url);
        // A timeout of zero or less leaves the connection's own send timeout in place; only a
        // positive parent timeout is applied.
        if (destination.getParent().getTimeout() > 0) {
            conn.setSendTimeout(destination.getParent().getTimeout());
        }

        session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // destinationName is the real name produced by the rule. A Queue configuration makes every
        // proxy of the broker a queue producer, and anything else makes it a topic producer.
        if (destination instanceof Queue) {
            producer = session.createProducer(session.createQueue(destinationName));
        }
        else {
            producer = session.createProducer(session.createTopic(destinationName));
        }
        conn.addTransportListener(new MSFTransportListener(this));

        LOG.info("\u521d\u59cb\u5316\u751f\u4ea7\u8005\u4ee3\u7406\u6210\u529f\uff0c\u961f\u5217\u540d\u79f0\uff1a" + this.destinationName + " MQ\u5730\u5740\uff1a" + this.url);
    }

    @Override
	public void send(MsgFMessage message) throws Exception {
		LOG.debug("\u6d88\u606f\u8def\u7531\u4fe1\u606f\uff0c\u96c6\u7fa4\u540d\u79f0\uff1a" + this.broker.getChannel().getCluster().getClusterInfo().getName()
                + " \u961f\u5217\u540d\u79f0" + this.destinationName + " \u5730\u5740\uff1a" + this.url + " \u6d88\u606f\u5185\u5bb9\uff1a" + message.getMsgId());
		try {
            // Routing metadata is set on the caller's message object itself before conversion, so
            // the same MsgFMessage still carries these values after the call.
            message.setGlobalCenter(this.broker.getClusterInfo().getParentCfg().getCenterName());
            message.setCenter(this.broker.getDestination().getFromCenter());
			message.setCluster(this.broker.getClusterInfo().getName());
			message.setRealQueueName(this.destinationName);
			message.setDestination(this.broker.getDestination().getName());
			producer.send(MessageCovertUtil.transMessage(message));
		}
        catch (Exception e) {
			// Any failure, including conversion, is wrapped in a plain Exception, unlike
			// sendOrderMsg, which logs and rethrows the original.
			throw new Exception("\u53d1\u9001\u6d88\u606f\u5f02\u5e38", e);
		}
	}


	@Override
	public void sendOrderMsg(MsgFMessage message, String key) throws Exception {
        // The key is not read here; ordering comes from MsgfBroker.sendOrderMsg, which chooses
        // this proxy by hashing the key.
        LOG.debug("\u6d88\u606f\u8def\u7531\u4fe1\u606f\uff0c\u96c6\u7fa4\u540d\u79f0\uff1a" + this.broker.getChannel().getCluster().getClusterInfo().getName()
                + " \u961f\u5217\u540d\u79f0" + this.destinationName + " \u5730\u5740\uff1a" + this.url + " \u6d88\u606f\u5185\u5bb9\uff1a" + message.getMsgId());
		try {
            message.setGlobalCenter(this.broker.getClusterInfo().getParentCfg().getCenterName());
            message.setCenter(this.broker.getDestination().getFromCenter());
			message.setCluster(this.broker.getClusterInfo().getName());
			message.setRealQueueName(this.destinationName);
			message.setDestination(this.broker.getDestination().getName());
			producer.send(MessageCovertUtil.transMessage(message));
		}
        catch (Exception e) {
			LOG.error("\u53d1\u9001\u6d88\u606f\u5f02\u5e38", e);
			throw e;
		}
	}


	@Override
	public void removeProxy() throws Exception {
		// Producer, session and connection are closed in that order, each in its own try, so one
		// failure is logged and does not stop the next close. Nulling each field makes a repeated
		// call skip what is already closed.
		try {
			if (null != producer) {
                producer.close();
                producer = null;
            }
		}
        catch (Exception e) {
			LOG.error("producer close exception", e);
		}
		try {
			if (null != session) {
                session.close();
                session = null;
            }
		}
        catch (Exception e) {
			LOG.error("session close exception", e);
		}
		try {
			if (null != conn) {
                conn.close();
                conn = null;
            }
		}
        catch (Exception e) {
			LOG.error("conn close exception", e);
		}
	}


    static class MSFTransportListener implements TransportListener {

        private ActivemqProducerProxy proxy;


        public MSFTransportListener(ActivemqProducerProxy proxy) {
            this.proxy = proxy;
        }


        /**
         * Commands and transport exceptions are ignored; only interruption and resumption change
         * routing.
         */
        @Override
        public void onCommand(Object command) {
        }


        @Override
        public void onException(IOException error) {
        }


        @Override
        public void transportInterupted() {
            // Removing the proxy can in turn remove its broker from the channel when it was the
            // broker's last proxy.
            proxy.transportInterupted();
            LOG.error("transportInterupted,\u751f\u4ea7\u8005\u4e0e\u670d\u52a1\u5668" + proxy.getUrl() + "\u8fde\u63a5\u53d1\u751f\u4e2d\u65ad......");
        }


        @Override
        public void transportResumed() {
            proxy.transportResumed();
            LOG.error("transportInterupted,\u751f\u4ea7\u8005\u4e0e\u670d\u52a1\u5668" + proxy.getUrl() + "\u91cd\u65b0\u8fde\u63a5\u6210\u529f");
        }
    }


    @Override
    public void transportInterupted() {
        // Delegates to the broker, which drops itself from its channel once no proxies remain.
        this.broker.removeProxy(this);
    }


    @Override
    public void transportResumed() {
        // addProxy appends this proxy again and makes the broker re-register with its channel if
        // it had been removed.
        this.broker.addProxy(this);
    }


    @Override
    public void destroy() throws Exception {
        // The resource pool belongs to the channel's cluster rather than to this proxy, and it is
        // destroyed after this proxy's own producer, session and connection are closed.
        removeProxy();
        broker.getChannel().getCluster().getResourcePool().destroy();
    }

}
