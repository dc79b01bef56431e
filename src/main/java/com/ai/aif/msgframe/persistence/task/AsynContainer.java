package com.ai.aif.msgframe.persistence.task;

import com.ai.aif.msgframe.common.bean.BOMsgSendLogBean;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A bounded queue of send-log beans, drained off the senders' threads by worker threads; each
 * worker hands the beans to its own instance of the task class.
 */
public class AsynContainer {
	private static final Logger LOG = LoggerFactory.getLogger(AsynContainer.class);
	private final BlockingQueue<BOMsgSendLogBean> queue;

	public AsynContainer(long threads, long capacity, Class<? extends Consumer<BOMsgSendLogBean>> taskClass)
			throws ReflectiveOperationException {
		queue = new LinkedBlockingQueue<BOMsgSendLogBean>((int) capacity);
		for (int i = 0; i < threads; i++) {
			final Consumer<BOMsgSendLogBean> task = taskClass.getDeclaredConstructor().newInstance();
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (true) {
							task.accept(queue.take());
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}, "msgframe-asyn-" + i);
			worker.setDaemon(true);
			worker.start();
		}
	}

	/**
	 * Queues the bean; when the queue is full the bean is dropped and logged.
	 */
	public void insert(String key, BOMsgSendLogBean bean) {
		if (!queue.offer(bean)) {
			LOG.error("send log queue is full, log of message " + key + " dropped");
		}
	}
}
