/*
 * Sends transactional messages. The first send or sendOrderMsg routes the subject through the
 * shared strategy to one producer proxy and picks a delegate by cluster type, activemq or
 * rocketmq; later calls go straight to that delegate. commit and rollback finish through the
 * delegate and, in finally, remove this client from ClientFactory's per-thread list.
 */
package com.ai.aif.msgframe;

import com.ai.aif.msgframe.common.ex.IProducerProxy;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.core.MsgFChannel;
import com.ai.aif.msgframe.facade.IMsgForTxProducer;
import com.ai.aif.msgframe.facade.impl.ActivemqMfProducerTxClient;
import com.ai.aif.msgframe.facade.impl.MfHalfmessageClient;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MsgFrame事务消息生产客户端。
 * <p>createTxClient() -> send()...send() -> commit()  or -> rollback()</p>
 */
public class MfProducerTxClient extends MfProducerClient implements IMsgForTxProducer {
	
    private static final Logger LOG = LoggerFactory.getLogger(MfProducerTxClient.class);
	
	//send start or not
    private IMsgForTxProducer producer;
	
	public MfProducerTxClient() throws MsgFrameClientException {
		super();
	}
	
	@Override
	public void send(String subject, MsgFMessage message) throws Exception {
		// Later calls skip routing, so every message after the first goes through the delegate
		// chosen for the first subject.
		if(producer!=null){
			producer.send(subject, message);
		}else{//获取事务生产管理器
			// An unknown subject fails with its name, as in MfProducerClient.
			if (findDestinationProducer(subject) == null) {
				throw new MsgFrameClientException("找不到生产者主题，主题名称：" + subject);
			}
			List<MsgFChannel> originChannels = findDestinationProducer(subject).getChannels();
	    	// Three routing steps: a channel among the subject's channels, then a broker producer
	    	// from that channel's broker list, then a proxy from its proxy list. The proxy's
	    	// cluster type picks the delegate.
	    	IProducerProxy proxy = strategy.routeProducerProxy(strategy.routeBrokerProducer(strategy.routeChannel(originChannels)
	    			.getBrokerList()).getProducerProxyList());
	    	String mqType = proxy.getBroker().getChannel().getCluster().getClusterInfo().getType();
	    	if("activemq".equals(mqType)){
	    		producer = new ActivemqMfProducerTxClient(this, proxy);
	    	}else if("rocketmq".equals(mqType)){
	    		// The rocketmq delegate receives only this client, not the routed proxy.
	    		producer = new MfHalfmessageClient(this);
	    	}else{
	    		throw new MsgFrameClientException("类型错误");
	    	}
	    	// Trace data is added after the delegate exists, so an unknown cluster type fails
	    	// before the message is changed.
	    	this.addLogtrace(message);
	    	producer.send(subject, message);
		}
	}

	@Override
	public boolean commit() throws MsgFrameClientException {
		try{
			if(producer == null){
		    	LOG.warn("事务commit未做任何操作");
		    	return false;
		    }
			return producer.commit();
		}catch(Exception e){
			throw new MsgFrameClientException("事务消息提交异常", e);
		}finally{
			// Cleanup runs on every exit, including the early false return and a failed commit.
			if(null!=ClientFactory.threadLocal.get()){
				ClientFactory.threadLocal.get().remove(this);
			}
			if(null!=ClientFactory.threadLocal.get()&&ClientFactory.threadLocal.get().isEmpty()){
				ClientFactory.threadLocal.set(null);
			}
		}
	}

	@Override
	public boolean rollback() throws MsgFrameClientException {
		boolean flag = false;
		try{
			// A rollback with nothing sent returns false, but the finally block still removes this
			// client from the thread's list.
			if(producer == null){
				LOG.warn("事务rollback未做任何操作");
				return false;
			}
			flag = producer.rollback();
		}catch(Exception e){
			// Unlike commit, a failed rollback is logged and reported as false rather than thrown.
			LOG.error("事务回滚失败", e);
			return flag;
		}finally{
			if(null!=ClientFactory.threadLocal.get()){
				ClientFactory.threadLocal.get().remove(this);
			}
			if(null!=ClientFactory.threadLocal.get()&&ClientFactory.threadLocal.get().isEmpty()){
				ClientFactory.threadLocal.set(null);
			}
		}
		return flag;
	}
	
	@Override
	public void sendOrderMsg(String subject, MsgFMessage message, String key) throws Exception{
		// Same delegate selection as send, ending in the keyed ordered send.
		if(producer!=null){
			producer.sendOrderMsg(subject, message, key);
		}else{
			if (findDestinationProducer(subject) == null) {
				throw new MsgFrameClientException("找不到生产者主题，主题名称：" + subject);
			}
			List<MsgFChannel> originChannels = findDestinationProducer(subject).getChannels();
	    	IProducerProxy proxy = strategy.routeProducerProxy(strategy.routeBrokerProducer(strategy.routeChannel(originChannels)
	    			.getBrokerList()).getProducerProxyList());
	    	String mqType = proxy.getBroker().getChannel().getCluster().getClusterInfo().getType();
	    	if("activemq".equals(mqType)){
	    		producer = new ActivemqMfProducerTxClient(this, proxy);
	    	}else if("rocketmq".equals(mqType)){
	    		producer = new MfHalfmessageClient(this);
	    	}else{
	    		throw new MsgFrameClientException("类型错误");
	    	}
	    	this.addLogtrace(message);
			producer.sendOrderMsg(subject, message, key);
		}
	}
}
