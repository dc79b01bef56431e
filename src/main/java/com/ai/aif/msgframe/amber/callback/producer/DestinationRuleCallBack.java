/*
 * Listens for updates of the configured destination-rule path but ignores their content, since
 * reload does nothing. Loading the class runs a static block that initializes the msgframe
 * environment configuration. A flag shared with the other callback guards that block, so only the
 * first class loaded does the work.
 */
package com.ai.aif.msgframe.amber.callback.producer;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.msgframe.common.amber.AmberUtil;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AmberUpdate("{msgframe.destinationRule.path}")
public class DestinationRuleCallBack implements IAmbUpListener {

    private static final Logger logger = LoggerFactory.getLogger(DestinationRuleCallBack.class);


    @Override
    public void reload(InputStream inputStream) {
    }


    static {
        try {
            // The flag is set before initialization runs, so if it fails the error is only logged
            // and no later class retries it.
            if (AmberUtil.getInitialized().compareAndSet(false, true)) {
                logger.info("\u5f00\u59cb\u521d\u59cb\u5316msgframe amber\u914d\u7f6e\u3002\u3002\u3002");
                AmberUtil.initEnvironmentConfig();
                logger.info("\u521d\u59cb\u5316msgframe amber\u914d\u7f6e\u6210\u529f");
            }
        }
        catch (Exception e) {
            logger.error("\u521d\u59cb\u5316msgframe amber\u914d\u7f6e\u9519\u8bef\uff0c\u9519\u8bef\u539f\u56e0", e);
        }
    }

}
