/*
 * Hands ActiveMQ reconnect attempts to one static cached thread pool, so addReconnectThread
 * returns at once. Each attempt then runs as an ActivemqReconnectPoolTask on a reused or new
 * thread.
 */
package com.ai.aif.msgframe.producer.reconnect.pool;

import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.ex.IDestinationRule;
import com.ai.aif.msgframe.common.ex.IMsgfBroker;
import com.ai.aif.msgframe.core.MsgFChannel;
import com.ai.aif.msgframe.core.MsgfDestinationProducer;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 *@category 尝试重连连接池
 */
public class ActivemqReconnectPoolUtils {
	
	
	/**
	 * A cached pool reuses idle threads and creates new ones without limit when all threads are
	 * busy.
	 */
	private static final ExecutorService ACTIVEMQ_RECONNECTPOOL = Executors.newCachedThreadPool();
	
	public static void addReconnectThread(List<IMsgfBroker> brokerProducerList, MsgfDestinationProducer producer,
			String url, IDestinationRule rule, String mqType, Destination destination, MsgFChannel channel) {
		
		ACTIVEMQ_RECONNECTPOOL.execute(new ActivemqReconnectPoolTask(
				brokerProducerList, producer, url, rule, mqType, destination, channel));		
		
	}

}
