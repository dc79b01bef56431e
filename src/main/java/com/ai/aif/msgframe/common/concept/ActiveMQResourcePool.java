package com.ai.aif.msgframe.common.concept;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one started ActiveMQ connection per name and URL.
 */
public class ActiveMQResourcePool {
	private static final Logger LOG = LoggerFactory.getLogger(ActiveMQResourcePool.class);
	private static final long RECONNECT_DELAY = 1000L;

	private final Map<String, ActiveMQConnection> connections = new HashMap<String, ActiveMQConnection>();

	/**
	 * Returns the open connection held for this name and URL, or opens, starts and holds a new one.
	 */
	public synchronized ActiveMQConnection createConnection(String name, String url) throws JMSException {
		ActiveMQConnection conn = connections.get(name + "@" + url);
		if (conn == null || conn.isClosed() || conn.isTransportFailed()) {
			conn = (ActiveMQConnection) new ActiveMQConnectionFactory(url).createConnection();
			conn.start();
			connections.put(name + "@" + url, conn);
		}
		return conn;
	}

	/**
	 * Like createConnection, but waits and tries again until the broker accepts.
	 */
	public ActiveMQConnection createReConnection(String name, String url) throws InterruptedException {
		while (true) {
			try {
				return createConnection(name, url);
			} catch (JMSException e) {
				LOG.debug("broker " + url + " not reachable yet, retrying", e);
				Thread.sleep(RECONNECT_DELAY);
			}
		}
	}

	/**
	 * Closes and forgets every held connection.
	 */
	public synchronized void destroy() {
		for (ActiveMQConnection conn : connections.values()) {
			try {
				conn.close();
			} catch (JMSException e) {
				LOG.error("connection close exception", e);
			}
		}
		connections.clear();
	}
}
