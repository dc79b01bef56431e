package com.ai.aif.msgframe.common.exception;

/**
 * Error codes of the client, each with the text that explains it.
 */
public enum ExceptionCodeEnum {
	R90004("R90004", "msgframe配置文件加载失败");

	private final String code;
	private final String text;

	ExceptionCodeEnum(String code, String text) {
		this.code = code;
		this.text = text;
	}

	public String getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
