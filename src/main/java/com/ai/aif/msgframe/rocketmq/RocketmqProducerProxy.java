/*
 * Sends messages to a RocketMQ topic for one destination, either plainly or with a key that picks
 * the queue. The constructor trims the destination name and calls init. init reuses or creates a
 * started producer for the center and cluster, held in a static map that every proxy shares. When
 * init creates a producer, it also creates the topics and queues owned by this center. Both send
 * methods build the message the same way, then send it synchronously.
 */
package com.ai.aif.msgframe.rocketmq;

import com.ai.aif.msgframe.common.bean.cfg.Destinations;
import com.ai.aif.msgframe.common.bean.cfg.Queue;
import com.ai.aif.msgframe.common.bean.cfg.RqClientParamParser;
import com.ai.aif.msgframe.common.bean.cfg.Topic;
import com.ai.aif.msgframe.common.ex.IMsgfBroker;
import com.ai.aif.msgframe.common.ex.IProducerProxy;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.MsgUtil;
import com.ai.aif.msgframe.common.util.RocketMqUtil;
import com.ai.aif.msgframe.core.BaseProducerProxy;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.MessageQueueSelector;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageQueue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketmqProducerProxy extends BaseProducerProxy implements
		IProducerProxy {
	private final static Logger LOG = LoggerFactory
			.getLogger(RocketmqProducerProxy.class);
	/**
	 * Cache of started producers keyed by center_cluster_common. An entry is added only after
	 * start succeeds, so a failed start caches nothing and the next proxy tries again.
	 */
	private static Map<String, DefaultMQProducer> producerMap  = new HashMap<String, DefaultMQProducer>();
	private DefaultMQProducer producer = null;
	private String destinationName = null;
	
	public RocketmqProducerProxy(String url, String destinationName,
			IMsgfBroker broker) throws JMSException, MsgFrameClientException {
		super(url, destinationName, broker);
		// Keeps everything before the last underscore, so "ORDER_1" becomes "ORDER". A name with
		// no underscore makes substring(0, -1) throw StringIndexOutOfBoundsException.
		destinationName=destinationName.substring(0,destinationName.lastIndexOf("_"));
		this.destinationName = destinationName;
		// Runs after the name is trimmed; both send methods use this.destinationName as the
		// RocketMQ topic.
		init();
	}

	private synchronized void init() throws MsgFrameClientException {
		// 实例化producer
		String centerName= broker.getChannel().getdestination().getParent().getParentCfg().getCenterName();
		String clusterName=broker.getClusterInfo().getName();
		// Proxies with the same center and cluster share one producer, so the second and later
		// proxies skip creation and only log.
		producer = producerMap.get(centerName+"_"+clusterName+"_common");
		if (producer == null) {
		    String rocketGroup = centerName+"_"+clusterName+"_common";
			LOG.info("初始化rocket生产者：" + rocketGroup);
			// The group name matches the cache key, and the instance name adds the current time in
			// milliseconds, so instances of one center differ by start time.
			producer = new DefaultMQProducer(rocketGroup);
			// 设置nameServer地址
			producer.setNamesrvAddr(getUrl());
			//生产者实例名
			producer.setInstanceName(centerName+"_"+System.currentTimeMillis());
			//配置生产者属性
			try {
				Map<String, HashMap<String, String>> paramMap = RqClientParamParser.allParamMap;
				// This local producerMap shadows the static cache inside the try block. It holds
				// the PRODUCER section of the parsed client parameters, which are copied onto the
				// producer before start.
				Map<String, String> producerMap = paramMap.get("PRODUCER");
				RocketMqUtil.map2Object(producerMap, producer);
			} catch (Exception e1) {
				LOG.error("加载rocketmq失败！", e1);
				// Any failure while loading parameters aborts init before the producer is started
				// or cached.
				throw new MsgFrameClientException("加载rocketmq失败！,失败原因：", e1);
			}
			
			
			try {
				producer.start();
				LOG.info("生产者启动成功！");
				// The producer is cached before topics are created, so if createTopic throws, the
				// started producer stays cached while the exception is rethrown.
				producerMap.put(centerName+"_"+clusterName+"_common", producer);
				//创建topic
				Destinations destinations = broker.getChannel().getdestination()
						.getParent().getParentCfg().getDestinations();
				List<Topic> topicList=destinations.getTopicList();
				List<Queue> queueList=destinations.getQueueList();
				if(topicList!=null){
					for(Topic topic:topicList){
						// Only topics whose fromCenter equals this center are created, each with
						// destinations.getNumber() queues and the fixed key string as the first
						// argument.
						if(topic.getFromCenter().equals(centerName))
							producer.createTopic("TBW102", topic.getName(), destinations.getNumber());
					}
				}
				if(queueList!=null){
					for(Queue queue:queueList){
						// Queues owned by this center are created as RocketMQ topics in the same
						// way.
						if(queue.getFromCenter().equals(centerName))
							producer.createTopic("TBW102", queue.getName(), destinations.getNumber());
					}
				}
				
			} catch (MQClientException e) {
				LOG.error("发送消息失败", e);
				throw new MsgFrameClientException("发送生产者失败,失败原因：", e);
			}
		}else{
			// Reached when the cache already holds a producer for this center and cluster; nothing
			// is started or created.
			LOG.info("rocketmq只需要初始化一个生产者，已实例化的生产者组:"+producer.getProducerGroup());
		}

	}

	// 普通发送
	public void send(MsgFMessage message) throws Exception {
		// 创建一个消息实例，包含topic ，tag 和消息体
		String messageType = MessageCovertUtil.fetchMessageType(message);
		// The header entry "tag" becomes the RocketMQ tag; a null header map or a missing entry
		// leaves the tag null.
		Map<String,String> headerMap=message.getHeaderMap();
		String tag=null;
		if(headerMap!=null){
			if(headerMap.get("tag")!=null)
			   tag=headerMap.get("tag");
		}
		// The body is produced by MsgUtil.transMessage for the fetched message type.
		Message msg = new Message(destinationName,tag , null,
				MsgUtil.transMessage(message, messageType));
		msg.putUserProperty("messageType", messageType);
		msg.putUserProperty("msgId", message.getMsgId());
		//将扩展属性也加入userProperty属性中
		if(headerMap!=null){
			for(Map.Entry<String,String> entry:headerMap.entrySet()){
				// Every other header entry becomes a user property; "tag" is skipped because it is
				// already the message tag.
				if(!"tag".equals(entry.getKey())){
					msg.putUserProperty(entry.getKey(), entry.getValue());
				}
			}
		}
		try {
			LOG.info("发送消息topic:" + destinationName + ",msgId:" + message.getMsgId());
			// Synchronous send; any exception is logged and rethrown wrapped in
			// MsgFrameClientException.
			SendResult sr = producer.send(msg);
			LOG.info("消息发送结果："+sr);
		} catch (Exception e) {
			LOG.error("发送失败！", e);
			throw new MsgFrameClientException("消息发送异常!", e);
		}
	}

	// 顺序发送
	public void sendOrderMsg(MsgFMessage message,String key) throws Exception {
		// A null key hashes to 0. Equal keys give equal hashes and so the same queue, which keeps
		// their order while the queue count stays unchanged.
		final int keyHashCode=null==key?0:key.intern().hashCode();
		String messageType = MessageCovertUtil.fetchMessageType(message);
		Map<String,String> headerMap=message.getHeaderMap();
		String tag=null;
		if(headerMap!=null){
			if(headerMap.get("tag")!=null)
			   tag=headerMap.get("tag");
		}
		// Built exactly as in send: same topic, tag, body and user properties.
		Message msg = new Message(destinationName,tag , null,
				MsgUtil.transMessage(message, messageType));
		msg.putUserProperty("messageType", messageType);
		msg.putUserProperty("msgId", message.getMsgId());
		//将扩展属性也加入userProperty属性中
		if(headerMap!=null){
			for(Map.Entry<String,String> entry:headerMap.entrySet()){
				if(!"tag".equals(entry.getKey())){
					msg.putUserProperty(entry.getKey(), entry.getValue());
				}
			}
		}
		try {
			LOG.info("发送消息topic:" + destinationName + ",msgId:" + message.getMsgId());
			// The selector receives keyHashCode as arg and derives the queue index from it.
			SendResult sr = producer.send(msg,new MessageQueueSelector() {
				public MessageQueue select(List<MessageQueue> mqs, Message msg,
						Object arg) {
					Integer id = (Integer) arg;
					// The remainder keeps the hash's sign, so abs brings it into range: a hash of
					// -7 with 4 queues gives -7 % 4 = -3, so index 3.
					int index = Math.abs(id % mqs.size());
					System.out.println("queueId:"+index+",key:"+id);
					return mqs.get(index);
				}
			}, keyHashCode);
			LOG.info("消息发送结果："+sr);
		} catch (Exception e) {
			LOG.error("发送失败！", e);
			throw new MsgFrameClientException("消息发送异常!", e);
		}
	}

	@Override
	public void removeProxy() throws Exception {

	}

	@Override
	public void destroy() {

	}

}
