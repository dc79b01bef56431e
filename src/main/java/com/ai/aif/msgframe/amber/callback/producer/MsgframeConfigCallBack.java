/*
 * On an update of the configured msgframe config path, passes the new content to
 * MfProducerClient.reloadDestinationProducer. The static block shares the one-time environment
 * initialization flag with DestinationRuleCallBack, so whichever class loads first performs it.
 */
package com.ai.aif.msgframe.amber.callback.producer;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.msgframe.MfProducerClient;
import com.ai.aif.msgframe.common.amber.AmberUtil;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AmberUpdate("{msgframe.config.path}")
public class MsgframeConfigCallBack implements IAmbUpListener {

    private static final Logger logger = LoggerFactory.getLogger(MsgframeConfigCallBack.class);


    @Override
    public void reload(InputStream inputStream) {
        try {
            MfProducerClient.reloadDestinationProducer(inputStream);
        }
        catch (Exception e) {
            // A failed reload is only printed to standard error; the caller sees no exception.
            e.printStackTrace();
        }
    }


    static {
        try {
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
