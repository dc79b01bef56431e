/*
 * Checked, so callers must catch or declare it. The enum constructor builds the message as code, a
 * colon, then text, for example "R90004:" followed by R90004's text.
 */
package com.ai.aif.msgframe.common.exception;

/**
 * Checked exception of the msgframe client.
 */
public class MsgFrameClientException extends Exception {
	private static final long serialVersionUID = 1L;

	public MsgFrameClientException(String message) {
		super(message);
	}

	public MsgFrameClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public MsgFrameClientException(ExceptionCodeEnum code) {
		super(code.getCode() + ":" + code.getText());
	}
}
