/*
 * One validation error: the form item's key, the value that failed and the message. Only the
 * message is exposed, and toString gives "key[value]: message".
 */
package com.calbedor.idm.model.validator;

/**
 * 一条校验错误: 出错的表单项、其值和提示信息.
 */
public class ActionMessage {

	private final String key;

	private final String value;

	private final String message;

	public ActionMessage(String key, String value, String message) {
		this.key = key;
		this.value = value;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public String toString() {
		return key + "[" + value + "]: " + message;
	}
}
