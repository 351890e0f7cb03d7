/*
 * Registers notification sender configurations and resolves them by name, either to the stored
 * configuration or to a working sender object built from its configured class.
 */
package com.calbedor.idm.model.notification;

import com.calbedor.idm.data.bo.NotificationSender;
import com.calbedor.idm.exception.IdMException;

/**
 * 消息发送器的管理.
 */
public interface ISenderManager {

	void addSender(NotificationSender sender) throws IdMException;

	/** 按名称查找发送器配置, 不存在时为null */
	NotificationSender findSender(String senderName) throws IdMException;

	/** 按名称取已初始化的发送器, 不存在时为null */
	INotificationSender getSenderInstance(String senderName) throws IdMException;

	/** 创建发送器类的新实例 */
	INotificationSender newSenderInstance(String senderClass) throws IdMException;
}
