/*
 * Collects validation errors in the order they are added. An empty collection means the check
 * passed, and getMessageString joins the messages for display.
 */
package com.calbedor.idm.model.validator;

import java.util.ArrayList;
import java.util.List;

/**
 * 校验错误的集合, 为空表示校验通过.
 */
public class ActionMessages {

	private final List<ActionMessage> messages = new ArrayList<ActionMessage>();

	public void addActionMessage(ActionMessage message) {
		messages.add(message);
	}

	/**
	 * A null argument is ignored, so a validator's null result can be merged without a check.
	 */
	public void addActionMessages(ActionMessages other) {
		if (other != null) {
			messages.addAll(other.messages);
		}
	}

	public boolean isEmpty() {
		return messages.isEmpty();
	}

	/** 各条提示信息, 以&lt;br&gt;分隔 */
	public String getMessageString() {
		// Example: messages "A" and "B" give "A<br>B". No messages give an empty string.
		StringBuilder sb = new StringBuilder();
		for (ActionMessage message : messages) {
			if (sb.length() > 0) {
				sb.append("<br>");
			}
			sb.append(message.getMessage());
		}
		return sb.toString();
	}

	public String toString() {
		return getMessageString();
	}
}
