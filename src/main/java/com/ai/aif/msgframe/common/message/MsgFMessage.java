/*
 * A plain serializable bean whose setters store values as given, with no checks. The body must be
 * Serializable, and its kind decides the JMS message type. The header map exists from construction
 * and has no setter, so headers are added through getHeaderMap().put.
 */
package com.ai.aif.msgframe.common.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A message as the caller builds it: a body (String, byte[] or another Serializable), headers,
 * and the routing fields the client fills in while sending.
 */
public class MsgFMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Sent as the msgId string property, which is what the example consumer reads back.
	 */
	private String msgId;
	private String globalCenter;
	private String center;
	private String cluster;
	private String realQueueName;
	private String destination;
	private String currentTraceContext;
	/**
	 * A live map shared with callers. MessageCovertUtil copies each entry after the fixed
	 * properties, so a header named, for example, "msgId" overwrites the msgId property.
	 */
	private Map<String, String> headerMap = new HashMap<String, String>();
	/**
	 * A String body becomes a text message and a byte[] body a bytes message. Any other body,
	 * including null, becomes an object message.
	 */
	private Serializable body;

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getGlobalCenter() {
		return globalCenter;
	}

	public void setGlobalCenter(String globalCenter) {
		this.globalCenter = globalCenter;
	}

	public String getCenter() {
		return center;
	}

	public void setCenter(String center) {
		this.center = center;
	}

	public String getCluster() {
		return cluster;
	}

	public void setCluster(String cluster) {
		this.cluster = cluster;
	}

	public String getRealQueueName() {
		return realQueueName;
	}

	public void setRealQueueName(String realQueueName) {
		this.realQueueName = realQueueName;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getCurrentTraceContext() {
		return currentTraceContext;
	}

	public void setCurrentTraceContext(String currentTraceContext) {
		this.currentTraceContext = currentTraceContext;
	}

	public Map<String, String> getHeaderMap() {
		return headerMap;
	}

	public Serializable getBody() {
		return body;
	}

	public void setBody(Serializable body) {
		this.body = body;
	}
}
