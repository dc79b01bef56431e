package com.ai.aif.msgframe.common.util;

import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.command.ActiveMQTextMessage;

/**
 * Converts a MsgFMessage into the JMS message that ActiveMQ sends.
 */
public final class MessageCovertUtil {

	private MessageCovertUtil() {
	}

	/**
	 * "text" for a String body, "bytes" for a byte[] body, "object" for any other body.
	 */
	public static String fetchMessageType(MsgFMessage message) {
		if (message.getBody() instanceof String) {
			return "text";
		}
		if (message.getBody() instanceof byte[]) {
			return "bytes";
		}
		return "object";
	}

	/**
	 * Builds the JMS message of the body's kind. The msgId, the type, the routing fields, the trace
	 * context and every header travel as string properties.
	 */
	public static Message transMessage(MsgFMessage message) throws JMSException {
		String messageType = fetchMessageType(message);
		ActiveMQMessage jmsMessage;
		if ("text".equals(messageType)) {
			ActiveMQTextMessage textMessage = new ActiveMQTextMessage();
			textMessage.setText((String) message.getBody());
			jmsMessage = textMessage;
		} else if ("bytes".equals(messageType)) {
			ActiveMQBytesMessage bytesMessage = new ActiveMQBytesMessage();
			bytesMessage.writeBytes((byte[]) message.getBody());
			jmsMessage = bytesMessage;
		} else {
			ActiveMQObjectMessage objectMessage = new ActiveMQObjectMessage();
			objectMessage.setObject(message.getBody());
			jmsMessage = objectMessage;
		}
		jmsMessage.setStringProperty("msgId", message.getMsgId());
		jmsMessage.setStringProperty("messageType", messageType);
		jmsMessage.setStringProperty("globalCenter", message.getGlobalCenter());
		jmsMessage.setStringProperty("center", message.getCenter());
		jmsMessage.setStringProperty("cluster", message.getCluster());
		jmsMessage.setStringProperty("realQueueName", message.getRealQueueName());
		jmsMessage.setStringProperty("destination", message.getDestination());
		jmsMessage.setStringProperty("currentTraceContext", message.getCurrentTraceContext());
		for (Map.Entry<String, String> entry : message.getHeaderMap().entrySet()) {
			jmsMessage.setStringProperty(entry.getKey(), entry.getValue());
		}
		return jmsMessage;
	}
}
