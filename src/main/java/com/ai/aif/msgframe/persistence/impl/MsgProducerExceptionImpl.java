/*
 * Records a message that could not be sent as one MSGF_PRODUCER_EXCEPTION row, through a JDBC
 * connection taken from the persistence dataSource of the config it was built with. Each call
 * opens and closes its own connection and statement, so an instance holds no connection between
 * calls.
 */
package com.ai.aif.msgframe.persistence.impl;

import com.ai.aif.msgframe.common.bean.cfg.MfConfig;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.util.MsgUtil;
import com.ai.aif.msgframe.persistence.IMsgProducerExceptionInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

/**
 * Inserts one MSGF_PRODUCER_EXCEPTION row per failed message, through the config's dataSource.
 * The message is stored serialized.
 */
public class MsgProducerExceptionImpl implements IMsgProducerExceptionInterface {
	/**
	 * Read again on every call, so the dataSource is looked up at save time rather than at
	 * construction.
	 */
	private final MfConfig config;

	public MsgProducerExceptionImpl(MfConfig config) {
		this.config = config;
	}

	@Override
	public void saveException(String msgId, MsgFMessage message, String topic, String exceptionText) throws Exception {
		// Try-with-resources closes the statement and then the connection even when serialization
		// or the insert throws; the exception still reaches the caller.
		try (Connection conn = config.getPersistence().getDataSource().getConnection();
				PreparedStatement ps = conn.prepareStatement("INSERT INTO MSGF_PRODUCER_EXCEPTION "
						+ "(MSG_ID, TOPIC, MSG_BODY, EXCEPTION_TEXT, CREATE_TIME) VALUES (?, ?, ?, ?, ?)")) {
			ps.setString(1, msgId);
			ps.setString(2, topic);
			// The whole message object is Java-serialized, not just its body; a serialization
			// failure throws MsgFrameClientException before any row is written.
			ps.setBytes(3, MsgUtil.serializeObject(message));
			ps.setString(4, exceptionText);
			// CREATE_TIME is the local clock at the moment of the insert.
			ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
			ps.executeUpdate();
		}
	}
}
