/*
 * Writes one MSGF_SEND_LOG row per send-log bean and serves as the Consumer that AsynContainer
 * worker threads call for each bean they take off the queue. Failures are logged and swallowed
 * here, so a failed write does not end the worker's loop.
 */
package com.ai.aif.msgframe.persistence.task;

import com.ai.aif.msgframe.common.bean.BOMsgSendLogBean;
import com.ai.aif.msgframe.common.util.MsgUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inserts one MSGF_SEND_LOG row per bean, through the dataSource of the bean's config.
 */
public class MsgProducerSendLogTaskImpl implements Consumer<BOMsgSendLogBean> {
	private static final Logger LOG = LoggerFactory.getLogger(MsgProducerSendLogTaskImpl.class);

	@Override
	public void accept(BOMsgSendLogBean bean) {
		// The dataSource comes from each bean's own config, so beans carrying different configs
		// can be written to different databases.
		try (Connection conn = bean.getMfConfig().getPersistence().getDataSource().getConnection();
				PreparedStatement ps = conn.prepareStatement("INSERT INTO MSGF_SEND_LOG "
						+ "(MSG_ID, TOPIC, CENTER, MSG_BODY, CREATE_TIME) VALUES (?, ?, ?, ?, ?)")) {
			ps.setString(1, bean.getMsgId());
			ps.setString(2, bean.getTopic());
			ps.setString(3, bean.getCenter());
			// The message is stored in the same serialized form the failure store uses.
			ps.setBytes(4, MsgUtil.serializeObject(bean.getMessage()));
			ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
			ps.executeUpdate();
		} catch (Exception e) {
			// The bean is lost at this point; only its msgId is logged with the cause.
			LOG.error("send log of message " + bean.getMsgId() + " not written", e);
		}
	}
}
