/*
 * Represents one cluster URL within a channel. At construction it asks the destination rule for
 * the real queue names and creates one producer proxy per name, choosing ActiveMQ, RocketMQ or
 * Kafka by the configured type. Plain sends filter the proxies through the rule and let the
 * destination producer's strategy pick one; ordered sends pick by key hash instead. Proxies add
 * and remove themselves as their transport changes, and the broker joins or leaves its channel to
 * match.
 */
package com.ai.aif.msgframe.core;

import com.ai.aif.msgframe.activemq.ActivemqProducerProxy;
import com.ai.aif.msgframe.common.bean.cfg.Cluster;
import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.ex.IDestinationRule;
import com.ai.aif.msgframe.common.ex.IMsgFChannel;
import com.ai.aif.msgframe.common.ex.IMsgfBroker;
import com.ai.aif.msgframe.common.ex.IProducerProxy;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.kafka.KafkaProducerProxy;
import com.ai.aif.msgframe.rocketmq.RocketmqProducerProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 这是框图中整个Channel中的Broker表示 没有其他的额外封装，就是一个有服务器集群信息的消息发送的管理单元。 当一个消息将要被发送的时候，这个broker用于连接MQ集群，并管理这个连接
 *
 */
public class MsgfBroker implements IMsgfBroker {
	private final static Logger LOG = LoggerFactory.getLogger(MsgfBroker.class);

	private IDestinationRule rule;

	private String url;

	private MsgfDestinationProducer producer;

	private String mqType;

	private Destination destination;

	private MsgFChannel msgFChannel;

	// 生产者代理集合
	private final List<IProducerProxy> producerProxyList = new CopyOnWriteArrayList<IProducerProxy>();

	/**
	 * 构造方法
	 * 
	 * @param url
	 * @param rule
	 * @param mqType
	 * @param destination
	 * @param msgFChannel
	 * @param producer
	 * @throws Exception
	 */
	public MsgfBroker(String url, IDestinationRule rule, String mqType, Destination destination, MsgFChannel msgFChannel,
			MsgfDestinationProducer producer) throws Exception {
		super();
		this.rule = rule;
		this.mqType = mqType;
		this.producer = producer;
		this.destination = destination;
		this.msgFChannel = msgFChannel;
		this.url = url;
		init();
	}

	/**
	 * 初始化
	 * 
	 * @throws Exception 
	 */
	private void init() throws Exception {
		// 消息发送的真实队列，有可能不是一个队列
		List<String> list = this.rule.makeDestinations(this.destination);
		// An unknown type throws on the first name. If the rule returns no names, the broker is
		// built with no proxies and no error.
		for (String queueName : list) {
			if ("activemq".equals(this.mqType)) {
				// Proxy constructors connect immediately, so one failure aborts the whole broker
				// and MsgFChannel never adds it.
				this.producerProxyList.add(new ActivemqProducerProxy(this.url, queueName, this));
			}
			else if ("rocketmq".equals(this.mqType)) {
				this.producerProxyList.add(new RocketmqProducerProxy(url, queueName, this));
			}
			else if ("kafka".equals(this.mqType)) {
				this.producerProxyList.add(new KafkaProducerProxy(url, queueName, this));
			}
			else {
				throw new MsgFrameClientException("\u6d88\u606f\u5bb9\u5668\u7c7b\u578b\u914d\u7f6e\u9519\u8bef\uff0c\u914d\u7f6e\u7684\u7c7b\u578b\u4e3a\uff1a" + this.mqType);
			}
		}
	}


	/**
	 * producer（生产者）发送消息
	 * @param message
	 * @throws Exception
	 */
	@Override
	public void send(MsgFMessage message) throws Exception {
		try {
			// 发送消息
			this.rotuerProxy(message).send(message);
		} catch (Exception e) {
			throw new Exception("\u6d88\u606f\u53d1\u9001\u5f02\u5e38", e);
		}
	}

	/**
	 * producer（生产者）发送顺序消息
	 * @param message
	 * @throws Exception
	 */
	@Override
	public void sendOrderMsg(MsgFMessage message, String key) throws Exception {
		try {
			// The destination name is appended to the key, so the chosen index depends on the
			// destination as well as the key.
			int keyHashCode = Math.abs((key + destination.getName()).intern().hashCode());
			// The rule receives a copy, so its filtering never changes the shared proxy list.
			List<IProducerProxy> proxyList = rule.getSendProducerProxy(new ArrayList<IProducerProxy>(producerProxyList), message);
			if (proxyList.isEmpty()) {
				throw new MsgFrameClientException(this.producer.getDestination().getName() + "\u4e3b\u9898\u6ca1\u6709\u53ef\u7528\u7684producer proxy");
			}
			// 按照key的hash 计算应该选择的队列下标
			int proxyIndex = keyHashCode % proxyList.size();
			proxyList.get(proxyIndex).sendOrderMsg(message, key);
		} catch (Exception e) {
			// Errors are rethrown unchanged here, while send wraps them.
			throw e;
		}
	}

	/**
	 * 负载均衡的时候，依赖路由合适的producerProxy
	 */
	@Override
	public IProducerProxy rotuerProxy(MsgFMessage message) throws MsgFrameClientException {
		List<IProducerProxy> ruleProducerProxyList = this.rule.getSendProducerProxy(new ArrayList<IProducerProxy>(
				producerProxyList), message);
		if (ruleProducerProxyList.isEmpty()) {
			throw new MsgFrameClientException(this.producer.getDestination().getName() + "\u4e3b\u9898\u6ca1\u6709\u53ef\u7528\u7684producer proxy");
		}
		return this.producer.getStrategy().routeProducerProxy(ruleProducerProxyList);
	}
	
	/**
	 * 路由负载均衡的时候，依赖路由合适的producerProxy
	 */
	@Override
	public IProducerProxy ruoter(MsgFMessage message) throws Exception {
		// Runs the same selection as rotuerProxy: the rule filters a copy, then the strategy picks
		// one.
		List<IProducerProxy> ruleProducerProxyList = this.rule.getSendProducerProxy(new ArrayList<IProducerProxy>(
				producerProxyList), message);
		if (ruleProducerProxyList.isEmpty()) {
			throw new MsgFrameClientException(this.producer.getDestination().getName() + "\u4e3b\u9898\u6ca1\u6709\u53ef\u7528\u7684producer proxy");
		}
		return this.producer.getStrategy().routeProducerProxy(ruleProducerProxyList);
	}


	@Override
	public void addProxy(IProducerProxy proxy) {
		// There is no duplicate check here. channel.addBroker ignores the call when the broker is
		// already listed, so only a broker that had left the channel rejoins.
		this.producerProxyList.add(proxy);
		this.msgFChannel.addBroker(this);
	}

	@Override
	public void removeProxy(IProducerProxy proxy) {
		this.producerProxyList.remove(proxy);
		// Only the removal of the last proxy takes the broker out of the channel.
		if (this.producerProxyList.isEmpty()) {
			this.msgFChannel.removeBroker(this);
		}
	}

	@Override
	public List<IProducerProxy> getProducerProxyList() {
		return producerProxyList;
	}

	/**
	 * @return the url
	 */
	@Override
	public String geturl() {
		return url;
	}
	
	@Override
	public IMsgFChannel getChannel() {
		return this.msgFChannel;
	}

	/**
	 * @return Returns the destination.
	 */
	@Override
	public Destination getDestination() {
		return destination;
	}
	
	@Override
	public Cluster getClusterInfo() {
		return this.msgFChannel.getCluster().getClusterInfo();
	}

	/**
	 * @return Returns the rule.
	 */
	@Override
	public IDestinationRule getRule() {
		return rule;
	}

	@Override
	public void destroy() throws Exception {
		// For ActiveMQ, each proxy's destroy also destroys the cluster resource pool, so the pool
		// is destroyed once per proxy.
		for(IProducerProxy producerProxy : this.producerProxyList){
			try{
				producerProxy.destroy();
			}catch(Exception e){
				LOG.error("producerProxy destroy exception : ",e);
			}
		}
		this.producerProxyList.clear();
	}
}
