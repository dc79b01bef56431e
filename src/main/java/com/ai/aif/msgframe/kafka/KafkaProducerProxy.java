/*
 * Wraps an old-API Kafka producer that is bound to one destination name and one broker list. The
 * constructor builds the producer at once from the shared producer properties plus the url. send
 * and sendOrderMsg serialize the whole MsgFMessage into the record value, and destroy closes the
 * producer. Each failure is logged and then rethrown wrapped in a plain Exception.
 */
package com.ai.aif.msgframe.kafka;

import com.ai.aif.msgframe.common.ex.IMsgfBroker;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.util.MsgUtil;
import com.ai.aif.msgframe.core.BaseProducerProxy;
import com.ai.aif.msgframe.core.MsgfResourceCache;

import java.util.Properties;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaProducerProxy extends BaseProducerProxy {
	private final static Logger LOG = LoggerFactory.getLogger(KafkaProducerProxy.class);

	/**
	 * Only init assigns this, and the constructor calls init, so every method called after
	 * construction sees a built producer.
	 */
	Producer<String, byte[]> producer;

	public KafkaProducerProxy(String url, String destinationName, IMsgfBroker brokerProducer) throws Exception {
		super(url, destinationName, brokerProducer);
		init();

	}

	private void init() throws Exception {
		try {
			LOG.info("初始化生产者代理，Kafka队列名称：" + destinationName + " Kafka_MQ地址：" + url);
			Properties props = MsgfResourceCache.getConfig().getProperties().getPrducerProperties();
			// The broker list comes from this proxy's url, and every other setting comes from the
			// shared config.
			props.put("metadata.broker.list", url);
			producer = new Producer<String, byte[]>(new ProducerConfig(props));
		} catch (Exception e) {
			LOG.error("初始化Kafka生产者异常", e);
			throw new Exception("初始化Kafka生产者异常", e);
		}

	}

	@Override
	public void send(MsgFMessage message) throws Exception {
		try {
			// The message id is the record key, so records with the same id hash to the same
			// partition.
			KeyedMessage<String, byte[]> data = new KeyedMessage<String, byte[]>(destinationName, message.getMsgId(),
					MsgUtil.serializeObject(message));
			producer.send(data);
		} catch (Exception e) {
			LOG.error("Kafka发送消息异常,异常信息为:", e);
			throw new Exception("Kafka发送消息异常", e);
		}

	}

	@Override
	public void destroy() {
		producer.close();
	}

	@Override
	public void sendOrderMsg(MsgFMessage message, String key) throws Exception {
		try {
			// Keyed by the order key, so one key keeps to one partition, in send order.
			producer.send(new KeyedMessage<String, byte[]>(destinationName, key, MsgUtil.serializeObject(message)));
		} catch (Exception e) {
			LOG.error("Kafka发送消息异常,异常信息为:", e);
			throw new Exception("Kafka发送消息异常", e);
		}
	}

	@Override
	public void removeProxy() throws Exception {

	}



}
