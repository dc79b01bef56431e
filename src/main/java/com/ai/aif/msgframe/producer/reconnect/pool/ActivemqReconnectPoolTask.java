/*
 * Runs one background attempt to reconnect to an ActiveMQ url. It asks the channel's cluster
 * resource pool for a new connection. If that connection reports it has started, the task adds a
 * new MsgfBroker for the url to the shared broker list. Any exception is logged and swallowed, so
 * a failed attempt leaves the list unchanged.
 */
package com.ai.aif.msgframe.producer.reconnect.pool;

import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.ex.IDestinationRule;
import com.ai.aif.msgframe.common.ex.IMsgfBroker;
import com.ai.aif.msgframe.core.MsgFChannel;
import com.ai.aif.msgframe.core.MsgfBroker;
import com.ai.aif.msgframe.core.MsgfDestinationProducer;

import java.util.List;

import org.apache.activemq.ActiveMQConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 *@category 尝试重连连接池
 */
public class ActivemqReconnectPoolTask implements Runnable {
	private static final Logger LOG = LoggerFactory.getLogger(ActivemqReconnectPoolTask.class);

	/**
	 * This is the caller's own list, and the new broker is appended to it from the pool thread.
	 */
	private List<IMsgfBroker> brokerProducerList;
	private MsgfDestinationProducer producer;
	private String url;
	private IDestinationRule rule;
	private String mqType;
	private Destination destination;
	private MsgFChannel channel;

	public ActivemqReconnectPoolTask(List<IMsgfBroker> brokerProducerList, MsgfDestinationProducer producer,
			String url, IDestinationRule rule, String mqType, Destination destination, MsgFChannel channel) {
		this.brokerProducerList = brokerProducerList;
		this.producer = producer;
		this.url = url;
		this.rule = rule;
		this.mqType = mqType;
		this.destination = destination;
		this.channel = channel;
	}

	@Override
	public void run() {
		try {
			// The connection name is the destination name plus a whole number from 0 to 9. For
			// example, Math.random() of 0.37 gives 3.7, the cast gives 3, and destination orders
			// becomes orders_3.
			ActiveMQConnection conn = channel.getCluster().getResourcePool().createReConnection(
					destination.getName() + "_" + (int) (Math.random() * 10),
					url);
			if (conn.isStarted()) {//如果连接启动成功，加入到可用连接池
				MsgfBroker activemqBrokerProducer = new MsgfBroker(url, rule, mqType, destination, channel, producer);
				brokerProducerList.add(activemqBrokerProducer);
			}
		} catch (Exception e) {
			LOG.error("添加broker失败，broker信息："+url, e);
		}
	}

}
