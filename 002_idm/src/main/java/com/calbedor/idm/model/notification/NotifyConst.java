/*
 * Holds the string values used for sender status and for a template's receiver scope.
 */
package com.calbedor.idm.model.notification;

/**
 * 通知相关常量值。
 */
public class NotifyConst {
	// 发送器状态
	public static final String SENDER_STATUS_ENABLE = "enable";
	public static final String SENDER_STATUS_FORBIDDEN = "forbidden";
	// 模板接收者范围: 发送给模板中指定的接收者(以;分隔)
	public static final String TEMPLATE_RECEIVER_SCOPE_SPECIFIC = "specific";
}
