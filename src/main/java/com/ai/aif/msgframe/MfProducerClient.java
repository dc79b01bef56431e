/*
 * Sends messages by subject through a static map from subject name to MsgfDestinationProducer,
 * shared by every instance and built from the configured destinations when the class loads. Before
 * each send, addLogtrace runs an optional configured injection processor on the message and, when
 * log4x is on, stamps it with the current trace context. reloadDestinationProducer rereads the
 * configuration, builds a fresh map, swaps it in, and only then destroys the previous producers.
 */
package com.ai.aif.msgframe;

import com.ai.aif.log4x.Log4xClient;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.msgframe.common.bean.cfg.Destination;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.interfaces.IProsInjectionProcessor;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.core.MsgfDestinationProducer;
import com.ai.aif.msgframe.core.MsgfResourceCache;
import com.ai.aif.msgframe.facade.IMsgForProducer;
import com.ai.aif.msgframe.persistence.task.AsynContainer;
import com.ai.aif.msgframe.persistence.task.MsgProducerSendLogTaskImpl;
import com.ai.aif.msgframe.route.loadbalance.ILoadBalanceStrategy;
import com.ai.aif.msgframe.route.loadbalance.RandomStrategy;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MfProducerClient implements IMsgForProducer {
	private final static Logger LOG = LoggerFactory.getLogger(MfProducerClient.class);
	IProsInjectionProcessor prosInjectionProcessor;
	/**
	 * initConfig replaces this map as a whole rather than editing it, so a lookup sees either all
	 * the old producers or all the new ones.
	 */
	private static Map<String, MsgfDestinationProducer> PRODUCER_MAP = new ConcurrentHashMap<String, MsgfDestinationProducer>();
	protected static ILoadBalanceStrategy strategy = new RandomStrategy();
	/**
	 * Set by initConfig only when log persistence is enabled; otherwise it keeps its earlier
	 * value, which is null at first.
	 */
	public static AsynContainer producerAsynContainer;
	static {
		// A failure is only logged, so the class still loads with an empty map and every send then
		// fails with the subject-not-found error.
		try {
			LOG.info("开始初始化msgframe。。。");
			initConfig();
			
			LOG.info("初始化msgframe成功");
		} catch (Exception e) {
			LOG.error("msg初始化错误，系统停止运行，错误原因", e);
		}

	}

	public MfProducerClient() throws MsgFrameClientException {
	}

	/**
	 * Registers a producer for the given subject on a copy of the first configured destination,
	 * renamed to the subject; the configured destination keeps its own name.
	 */
	public MfProducerClient(String subject) throws MsgFrameClientException {
		if (null != MsgfResourceCache.getConfig().getDestinations().getDestination()) {
			Destination destination = MsgfResourceCache.getConfig().getDestinations().getDestination().get(0).clone();
			destination.setName(subject);
			try {
				// The shared static map makes the subject usable from any instance, but a reload
				// rebuilds the map from configured destinations only, dropping this subject and
				// destroying its producer.
				PRODUCER_MAP.put(subject, new MsgfDestinationProducer(strategy, destination));
			} catch (Exception e) {
				// Not rethrown, so the object is built even when the subject was not registered.
				LOG.error("msg初始化错误，系统停止运行，错误原因", e);
			}
		}
	}

	/**
	 * 向指定主题发送消息
	 */
	public void send(String subject, MsgFMessage message) throws Exception {
		try {
			addLogtrace(message);
			if (findDestinationProducer(subject) == null) {
				throw new MsgFrameClientException("找不到生产者主题，主题名称：" + subject);
			}
			findDestinationProducer(subject).send(message);
		} catch (Exception e) {
			// Every failure, the unknown-subject case included, is wrapped in a plain Exception,
			// whereas sendOrderMsg rethrows the original.
			throw new Exception("消息发送异常", e);
		}

	}

	/**
	 * 根据key值保证发送消息的顺序
	 */
	public void sendOrderMsg(String subject, MsgFMessage message, String key) throws Exception {
		try {
			addLogtrace(message);
			if (findDestinationProducer(subject) == null) {
				throw new MsgFrameClientException("找不到生产者主题，主题名称：" + subject);
			}
			findDestinationProducer(subject).sendOrderMsg(message, key);
		} catch (Exception e) {
			throw e;
		}
	}

	public MsgfDestinationProducer findDestinationProducer(String subject) {
		return PRODUCER_MAP.get(subject);
	}

	public ILoadBalanceStrategy getStrategy() {
		return strategy;
	}

	/**
	 * 日志增加trace相关信息方便跟踪整个通信链路
	 * 
	 * @param message
	 * @throws Exception 
	 */
	protected void addLogtrace(MsgFMessage message) throws Exception {
		//如果客户有自定义注入处理类，优先采用客户自定义参数类
		if(null!=MsgfResourceCache.getConfig().getProdInjection()){
			if(null==prosInjectionProcessor){
				// Instantiated by reflection once per instance and cached; the configured class
				// needs an accessible no-arg constructor and must implement
				// IProsInjectionProcessor.
				prosInjectionProcessor = (IProsInjectionProcessor) Class.forName(MsgfResourceCache.getConfig().getProdInjection()).newInstance();
			}
			// Runs before the log4x check, so injection happens even when tracing is off.
			prosInjectionProcessor.process(message);
		}

		//未开启log4x时不添加trace信息
		if (!MsgfResourceCache.getConfig().isLog4x()) {
			return;
		}

		// 添加应用调用链路追踪标识符
		Trace currentTrace = Log4xClient.getInstance().getCurrentTrace();
		if (null != currentTrace) {
			currentTrace.setCallType("msgFrame_producer");
		}
		String currentTraceContext = Log4xClient.getInstance().getTraceContext();
		// The client's trace context string takes priority; the current trace's own context is
		// used only when that string is null.
		if (null != currentTraceContext) {
			message.setCurrentTraceContext(currentTraceContext);
		} else if (null != currentTrace) {
			currentTraceContext = currentTrace.getTraceContext().toString();
			if (null != currentTraceContext) {
				message.setCurrentTraceContext(currentTraceContext);
			}
		}
	}

	//销毁之前生产者客户端
	public static void destroyDestinationProducer(Map<String, MsgfDestinationProducer> PRE_PRODUCER_MAP) {
		for (Map.Entry<String, MsgfDestinationProducer> entry : PRE_PRODUCER_MAP.entrySet()) {
			// Each destroy has its own try, so one failing producer doesn't stop the rest from
			// being closed.
			try {
				entry.getValue().destroy();
			} catch (Exception e) {
				LOG.error("An error occurred when msgframe producer client close previous connection， error message : ", e);
			}
		}
	}

	//重新加载配置，先建立新的生产者，再销毁之前的生产者
	public static void reloadDestinationProducer(InputStream is) throws Exception {
		try {
			LOG.info("msgframe producer client reload configuration file started");
			// Captured before initConfig swaps in the new map, so the old producers can still be
			// reached for destruction.
			Map<String, MsgfDestinationProducer> PRE_PRODUCER_MAP = PRODUCER_MAP;
			MsgfResourceCache.reloadConfig(is);
			// If this throws, the old map stays live and is not destroyed, while the cache already
			// holds the new configuration; the error is only logged.
			initConfig();
			destroyDestinationProducer(PRE_PRODUCER_MAP);
			LOG.info("msgframe producer client reload configuration file successfully");
		} catch (Exception e) {
			LOG.error("An error occurred when msgframe producer client reload configuration file， error message : ", e);
		}
	}

	//根据配置初始化各主题的生产者
	private static void initConfig() throws Exception {
		Map<String, MsgfDestinationProducer> RELOAD_PRODUCER_MAP = new ConcurrentHashMap<String, MsgfDestinationProducer>();
		try {
			for (Destination destination : MsgfResourceCache.getConfig().getDestinations().getDestination()) {
				// A repeated destination name replaces the earlier entry in the map.
				RELOAD_PRODUCER_MAP.put(destination.getName(), new MsgfDestinationProducer(strategy, destination));
			}
			
			// 异步线程容器初始化
			if (MsgfResourceCache.getConfig().getPersistence().getLogPersistence().isLogPersistence()) {
				producerAsynContainer = new AsynContainer(5L, 20000L, MsgProducerSendLogTaskImpl.class);
			}
			
			// Assigned only after every producer was built, so a failure part way leaves the
			// previous map in effect, and the producers already built are destroyed.
			PRODUCER_MAP = RELOAD_PRODUCER_MAP;
		} catch (Exception e) {
			destroyDestinationProducer(RELOAD_PRODUCER_MAP);
			throw new Exception(e);
		}

	}
}
