/*
 * For one destination producer and one MQ cluster, builds a MsgfBroker per cluster URL and routes
 * each send to a broker chosen by the producer's strategy. The broker list is copy-on-write, so
 * sends that iterate it are not disturbed when reconnect handling or transport callbacks change
 * it. Brokers call addBroker and removeBroker as their proxies come and go, and the channel
 * registers with or unregisters from the destination producer to match.
 */
package com.ai.aif.msgframe.core;

import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.concept.MsgfCluster;
import com.ai.aif.msgframe.common.ex.DefaultDestinationRule;
import com.ai.aif.msgframe.common.ex.IDestinationRule;
import com.ai.aif.msgframe.common.ex.IMsgFChannel;
import com.ai.aif.msgframe.common.ex.IMsgfBroker;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.producer.reconnect.pool.ActivemqReconnectPoolUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 就是架构图的Channel表示，用于构建对应整个路由所需的所有使用资源的维护（producer、MQbroker、rule对象信息） <br>
 *
 */
public class MsgFChannel implements IMsgFChannel {
	private final static Logger LOG = LoggerFactory.getLogger(MsgFChannel.class);

	// 主题信息
	private MsgfDestinationProducer producer;
	// 一组服务器集群mq信息
	private MsgfCluster cluster;
	// 针对这个集群的配置创建出来的broker集合
	private final List<IMsgfBroker> brokerProducerList = new CopyOnWriteArrayList<IMsgfBroker>();
	// 主题路由规则
	private IDestinationRule rule;

	/**
	 * 构造方法
	 * 
	 * @param cluster
	 * @param producer
	 * @throws Exception
	 */
	public MsgFChannel(MsgfCluster cluster, MsgfDestinationProducer producer) throws Exception {
		this.producer = producer;
		this.cluster = cluster;
		// init assigns rule again in every case, so this cached instance is replaced before any
		// broker is built.
		rule = MsgfResourceCache.getRuleClassInstance(producer.getDestination().getName());
		init();
	}

	// 初始化Channel方法 用于构建此Channel所需要的 broker 和 producer 等信息的创建和初始化
	private void init() throws Exception {
		Destination destination = producer.getDestination();
		LOG.info("\u5f00\u59cb\u521d\u59cb\u5316\u901a\u9053\uff0c\u901a\u9053\u6240\u5c5e\u96c6\u7fa4\uff1a" + this.cluster.getClusterInfo().getName() + " \u6240\u5c5e\u961f\u5217\uff1a"
				+ destination.getName());
		// 获得消息所即将路由的 rule
		String ruleClass = destination.getRuleClass();
		// A null or blank class name falls back to DefaultDestinationRule. Otherwise the class is
		// loaded and created through its no-argument constructor, and any failure there aborts the
		// channel's construction.
		if (ruleClass == null || "".equals(ruleClass.trim())) {
			rule = new DefaultDestinationRule();
		} else {
			rule = (IDestinationRule) Class.forName(ruleClass).newInstance();
		}
		//获取此集群消息容器类型
		String mqType = cluster.getClusterInfo().getType();
		// Example: with three URLs where the second cannot connect, brokers for the first and
		// third enter the list and, for activemq, the second is handed to the reconnect utility.
		for (String url : cluster.getClusterInfo().getUrlList()) {
			MsgfBroker broker = null;
			try {
				// 创建消息代理
				broker = new MsgfBroker(url, rule, mqType, destination, this, producer);
			} catch (Exception e) {
				LOG.warn("\u6dfb\u52a0broker\u5931\u8d25\uff0cbroker\u4fe1\u606f\uff1a" + url, e);
				// 构造重连线程
				if ("activemq".equals(mqType)) {
					ActivemqReconnectPoolUtils.addReconnectThread(brokerProducerList, producer, url, rule, mqType, destination,
							this);
				}
			} finally {
				if (null != broker) {
					brokerProducerList.add(broker);
				}
			}
		}
		LOG.info("\u521d\u59cb\u5316\u901a\u9053\u6210\u529f\uff0c\u901a\u9053\u6240\u5c5e\u96c6\u7fa4\uff1a" + this.cluster.getClusterInfo().getName() + " \u6240\u5c5e\u961f\u5217\uff1a"
				+ destination.getName());
	}

	// 通道发送消息
	@Override
	public void send(MsgFMessage message) throws Exception {
		try {
			// 根据路由规则,在一个Broker列表中,找到最合适的一个进行发送
			// 获取broker
			IMsgfBroker broker = this.routerBroker();
			broker.send(message);
		} catch (Exception e) {
			throw new Exception("\u6d88\u606f\u53d1\u9001\u5f02\u5e38", e);
		}
	}

	@Override
	public void sendOrderMsg(MsgFMessage message, int index, String key) throws Exception {
		try {
			// index is a position in the current list; when brokers have been removed, the list
			// can be shorter than the caller expects and the send fails.
			if (this.brokerProducerList.size() > index) {
				this.brokerProducerList.get(index).sendOrderMsg(message, key);
			} else {
				throw new Exception("Temporarily not available server broker for producer client");
			}
		} catch (Exception e1) {
			throw e1;
		}
	}

	@Override
	public IMsgfBroker routerBroker() throws MsgFrameClientException {
		// An empty list means no broker connected or every broker lost all its proxies.
		if (this.brokerProducerList.isEmpty()) {
			throw new MsgFrameClientException(this.producer.getDestination().getName() + "\u4e3b\u9898\u6ca1\u6709\u53ef\u7528\u7684broker\u8d44\u6e90");
		}
		return this.producer.getStrategy().routeBrokerProducer(this.brokerProducerList);
	}

	@Override
	public MsgfDestinationProducer getDestinationProducer() {
		return producer;
	}

	@Override
	public MsgfCluster getCluster() {
		return this.cluster;
	}

	/*
	 * 添加broker前做重复性判断,同一个broker只加入一次.
	 */
	@Override
	public void addBroker(MsgfBroker brokerProducer) {
		// Membership uses identity, not equals. A new broker is appended at the end, which can
		// shift the positions that sendOrderMsg indexes.
		for (IMsgfBroker broker : this.brokerProducerList) {
			if (brokerProducer == broker) {
				return;
			}
		}
		this.brokerProducerList.add(brokerProducer);
		this.producer.addChannel(this);
	}

	@Override
	public void removeBroker(MsgfBroker brokerProducer) {
		this.brokerProducerList.remove(brokerProducer);
		// Losing the last broker unregisters the channel, so the destination producer stops using
		// it until addBroker registers it again.
		if (this.brokerProducerList.isEmpty()) {
			this.producer.removeChannel(this);
		}
	}

	@Override
	public List<IMsgfBroker> getBrokerList() {
		return this.brokerProducerList;
	}

	@Override
	public Destination getdestination() {
		return this.producer.getDestination();
	}

	@Override
	public void destroy() throws Exception {
		// Each broker is destroyed independently, with failures only logged; the channel stays
		// registered with the destination producer.
		for(IMsgfBroker msgfBroker : this.brokerProducerList){
			try{
				msgfBroker.destroy();
			}catch(Exception e){
				LOG.error("msgfBroker destroy exception : ",e);
			}
		}
		this.brokerProducerList.clear();
	}
}
