package com.ai.aif.msgframe.common.interfaces;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * Runs on each message before it is sent (the config's prodInjection class).
 */
public interface IProsInjectionProcessor {
	void process(MsgFMessage message);
}
