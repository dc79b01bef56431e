/*
 * A plain mutable holder: each setter stores its argument as given and each getter returns it,
 * with no checks or copies. Unset fields read as null, and the message object is shared with
 * whoever set it.
 */
package com.ai.aif.msgframe.common.bean;

import com.ai.aif.msgframe.common.bean.cfg.MfConfig;
import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * One successful send, waiting to be written to the send log.
 */
public class BOMsgSendLogBean {
	/**
	 * The configuration in force for the send, through which a log writer can reach settings such
	 * as persistence.
	 */
	private MfConfig mfConfig;
	private String msgId;
	private String topic;
	private MsgFMessage message;
	private String center;

	public MfConfig getMfConfig() {
		return mfConfig;
	}

	public void setMfConfig(MfConfig mfConfig) {
		this.mfConfig = mfConfig;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public MsgFMessage getMessage() {
		return message;
	}

	public void setMessage(MsgFMessage message) {
		this.message = message;
	}

	public String getCenter() {
		return center;
	}

	public void setCenter(String center) {
		this.center = center;
	}
}
