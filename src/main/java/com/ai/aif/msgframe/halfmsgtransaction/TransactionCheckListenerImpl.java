/*
 * Answers the broker's check-back for a transactional message whose outcome is still open, and
 * decides from the message's relatedId user property. One fixed value commits the message and
 * another rolls it back. Any other value, including a missing property, returns UNKNOW, which
 * leaves the message open for a later check. A shared atomic counter is incremented on every
 * check.
 */
package com.ai.aif.msgframe.halfmsgtransaction;

import com.alibaba.rocketmq.client.producer.LocalTransactionState;
import com.alibaba.rocketmq.client.producer.TransactionCheckListener;
import com.alibaba.rocketmq.common.message.MessageExt;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionCheckListenerImpl implements TransactionCheckListener {
    private static final Logger LOG = LoggerFactory.getLogger(TransactionCheckListenerImpl.class);
    private AtomicInteger transactionIndex=new AtomicInteger(0);

    public LocalTransactionState checkLocalTransactionState(MessageExt msg) {
        final  String relatedId=msg.getUserProperty("relatedId");
        LOG.debug("relatedId:"+msg.getUserProperty("relatedId"));
        LOG.debug("server checking TirMsg " + new String(msg.getBody()));
        transactionIndex.incrementAndGet();

        // The literal is on the left of equals, so a null relatedId falls through to UNKNOW and
        // does not throw.
        if("relatedId05".equals(relatedId)) {
            return LocalTransactionState.COMMIT_MESSAGE;
        } else if("relatedId06".equals(relatedId)){
            return LocalTransactionState.ROLLBACK_MESSAGE;
        }
        LOG.debug("Still Unknown to the lagged TX message.");
        return LocalTransactionState.UNKNOW;
    }
}
