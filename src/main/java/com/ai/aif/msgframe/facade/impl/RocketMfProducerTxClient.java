/*
 * Resolves where a transactional message for a subject should go. The wrapped MfProducerTxClient
 * supplies the subject's channels and its load-balance strategy, the strategy picks a channel,
 * that channel picks a broker, and the broker picks a proxy for the message. The chosen broker,
 * its destination and the proxy's destination name are then passed to the private send overload.
 * Both constructor arguments are stored exactly as given.
 */
package com.ai.aif.msgframe.facade.impl;

import com.ai.aif.msgframe.MfProducerTxClient;
import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.ex.IMsgfBroker;
import com.ai.aif.msgframe.common.ex.IProducerProxy;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.core.MsgFChannel;
import com.ai.aif.msgframe.facade.IMsgForTxProducer;
import com.ai.aif.msgframe.route.loadbalance.ILoadBalanceStrategy;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMfProducerTxClient implements IMsgForTxProducer{
	
	private static final Logger LOG = LoggerFactory.getLogger(RocketMfProducerTxClient.class);
	
	private MfProducerTxClient client;
    private IProducerProxy proxy;
	
    public RocketMfProducerTxClient(MfProducerTxClient client,IProducerProxy proxy){
    	this.client=client;
    	this.proxy=proxy;
    }
    
	@Override
	public void send(String subject, MsgFMessage message) throws Exception {
		 // The subject's channels are the candidates that the strategy chooses from.
		 List<MsgFChannel> originChannels = client.findDestinationProducer(subject).getChannels();
	        ILoadBalanceStrategy strategy = client.getStrategy();
	        // Routing runs as a fixed chain: a channel from the strategy, then a broker from that
	        // channel, then a proxy from that broker, and the message is passed only to the last
	        // step.
	        IProducerProxy messageProxy = strategy.routeChannel(originChannels).routerBroker().rotuerProxy(message);
	        LOG.debug("事物消息发送， "+ "  发送到的业务主题："+messageProxy.getBroker().getDestination().getName()+
	                " 发送的小队列:"+messageProxy.getDestinationName()+
	                " 发送的集群："+messageProxy.getBroker().getClusterInfo().getName()+
	                " 发送的url:"+messageProxy.getBroker().geturl());
	        // Both the broker's destination and the proxy's destination name are passed on, and
	        // these are the two names logged just above.
	        send(message,messageProxy.getBroker(),messageProxy.getBroker().getDestination(),
	        		messageProxy.getDestinationName());
	}

	private void send(MsgFMessage message, IMsgfBroker routerBroker, Destination destination,
			String destinationName) throws MsgFrameClientException {
		//TODO 发送半事物消息
	}

	@Override
	public void sendOrderMsg(String subject, MsgFMessage message, String key) throws Exception {
		
	}

	@Override
	public boolean commit() throws MsgFrameClientException{
		//TODO 事物提交
		return false;
	}

	@Override
	public boolean rollback() throws MsgFrameClientException{
		//TODO 回滚
		return false;
	}

}
