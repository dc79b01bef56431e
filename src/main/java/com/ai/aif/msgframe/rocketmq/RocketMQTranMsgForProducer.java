/*
 * Sends RocketMQ half messages and then settles them. The constructor runs init, which builds,
 * configures and starts a TransactionMQProducer for one cluster, and any failure is thrown as
 * MsgFrameClientException, so no instance exists without a started producer. send converts a
 * MsgFMessage and sends it with sendHalfMessageOne. commitMessage and rollbackMessage each take
 * the returned SendResult and finish that message through sendHalfMessageSecond. The given
 * TransactionCheckListener answers the broker's checks.
 */
package com.ai.aif.msgframe.rocketmq;

import com.ai.aif.msgframe.common.bean.cfg.Cluster;
import com.ai.aif.msgframe.common.bean.cfg.Destinations;
import com.ai.aif.msgframe.common.bean.cfg.Queue;
import com.ai.aif.msgframe.common.bean.cfg.RqClientParamParser;
import com.ai.aif.msgframe.common.bean.cfg.Topic;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.MsgUtil;
import com.ai.aif.msgframe.common.util.RocketMqUtil;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.LocalTransactionState;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.TransactionCheckListener;
import com.alibaba.rocketmq.client.producer.TransactionMQProducer;
import com.alibaba.rocketmq.client.producer.TransactionSendResult;
import com.alibaba.rocketmq.common.message.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQTranMsgForProducer implements IHalfMsgForProducer{
	
	private static final Logger LOG = LoggerFactory.getLogger(RocketMQTranMsgForProducer.class);
	private TransactionMQProducer producer;
	private Cluster cluster;
	
	public RocketMQTranMsgForProducer(Cluster cluster,TransactionCheckListener tcl) throws MsgFrameClientException {
		init(cluster,tcl);
	}

	private void init(Cluster cluster, TransactionCheckListener tcl) throws MsgFrameClientException {
		this.cluster=cluster;
		String centerName=cluster.getParentCfg().getCenterName();
		if(null==centerName){
			centerName="defaultcenter";
		}
		// The group is the center name and the cluster name joined by an underscore. For example,
		// center billing and cluster c1 give billing_c1, and with no center name the group is
		// defaultcenter_c1.
		producer=new TransactionMQProducer(centerName + "_" + cluster.getName());
		// Only the first url in the cluster's list is used as the name server address.
		producer.setNamesrvAddr(cluster.getUrlList().get(0));
		// The start time in milliseconds is added to the instance name, so producers started in
		// different milliseconds get different instance names.
		producer.setInstanceName(centerName+'_'+System.currentTimeMillis());	
		try {
			Map<String, HashMap<String, String>> paramMap = RqClientParamParser.allParamMap;
			// Settings from the HALFPRODUCER section of the parsed client parameters are copied
			// onto the producer, and the check listener is also set, before start is called below.
			Map<String,String> producerMap = paramMap.get("HALFPRODUCER");
			RocketMqUtil.map2Object(producerMap, producer);
			producer.setTransactionCheckListener(tcl);
		} catch (Exception e1) {
			LOG.error("加载rocketmq失败！", e1);
			throw new MsgFrameClientException("加载rocketmq失败！"+ ",失败原因：", e1);
		}
		try {
			producer.start();
			LOG.info("half消息生产者启动成功！"+"producerGroup:"+centerName + "_" + cluster.getName());
			Destinations destinations = cluster.getParentCfg().getDestinations();
			List<Topic> topicList = destinations.getTopicList();
			List<Queue> queueList=destinations.getQueueList();
			// Creates each configured topic and queue whose fromCenter equals this center, passing
			// the destinations' number as the queue count.
			if(topicList!=null){
				for (Topic topic:topicList) {
					if(topic.getFromCenter().equals(centerName)){
						producer.createTopic("TBW102", topic.getName(), destinations.getNumber());	
					}	
				}
			}
			if(queueList!=null){
				for (Queue queue:queueList) {
					if(queue.getFromCenter().equals(centerName)){
						producer.createTopic("TBW102", queue.getName(), destinations.getNumber());	
					}	
				}
			}
		} catch (MQClientException e) {
			LOG.error("初始化half消息生产者失败",e);
			throw new MsgFrameClientException("初始化half消息生产者失败"+ ",失败原因：", e);
		}
	}

	@Override
	public SendResult send(String topic,MsgFMessage message) throws MsgFrameClientException {
		String messageType = MessageCovertUtil.fetchMessageType(message);
		Map<String, String> headerMap = message.getHeaderMap();
		String tag = null;
		// The tag header becomes the message tag rather than a user property, and the loop below
		// skips it.
		if (headerMap != null && headerMap.get("tag") != null) {
			tag = headerMap.get("tag");
		}

		// The body is converted according to the message type, and the same type is stored as the
		// messageType property so it travels with the message.
		Message msg = new Message(topic, tag, null, MsgUtil.transMessage(message, messageType));

		msg.putUserProperty("messageType", messageType);
		
		
		try {
			// A new random UUID is the message key, while the MsgFMessage id goes in the msgId
			// property. Both log lines print the UUID, which ties each send to its result.
			String uuid = UUID.randomUUID().toString();
			msg.setKeys(uuid);
			msg.putUserProperty("msgId", message.getMsgId());
			// Headers are put after msgId, so a header that is also named msgId replaces it.
			if(headerMap!=null){
				for(Map.Entry<String, String> entry:headerMap.entrySet()){
					System.out.println(entry.getKey());
					if(!"tag".equals(entry.getKey())){
						msg.putUserProperty(entry.getKey(), entry.getValue());
					}
				}
			}
			LOG.info("发送消息topic:" + topic+",msgId(key):"+ uuid);
			// The returned SendResult is what the caller later passes to commitMessage or
			// rollbackMessage.
			SendResult result = producer.sendHalfMessageOne(msg);
			LOG.info("消息发送结果："+result+",msgId(key):"+ uuid);
			return result;
		} catch (Exception e) {
			LOG.error("发送half事务消息失败!", e);
			throw new MsgFrameClientException("发送half事务消息异常", e);
		}
	}

	@Override
	public boolean commitMessage(SendResult sendResult) {
		try {
				LOG.info("提交事务：" + sendResult);
				// Sends COMMIT_MESSAGE for the half message identified by sendResult. Any
				// exception is logged and becomes a false return, so callers learn of a failure
				// only from the result.
				TransactionSendResult result=producer.sendHalfMessageSecond(sendResult,LocalTransactionState.COMMIT_MESSAGE);
				LOG.info("事务提交结果："+result);
				return true;
		} catch (Exception e) {
			LOG.error("提交half异步消息失败:", e);
			return false;
		} 
	}

	@Override
	public boolean rollbackMessage(SendResult sendResult) {
		try {
			LOG.info("回滚事务：" + sendResult);
			// Works the same way as commitMessage, but sends ROLLBACK_MESSAGE.
			TransactionSendResult result=producer.sendHalfMessageSecond(sendResult, LocalTransactionState.ROLLBACK_MESSAGE);
			LOG.info("事务回滚结果："+result);
			return true;
		} catch (Exception e) {
			LOG.error("提交half异步消息失败:", e);
			return false;
		} 
	}

}
