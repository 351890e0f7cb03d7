/*
 * Stores sender configurations through the database accessor and builds sender objects by loading
 * the configured class reflectively. Each getSenderInstance call returns a new instance,
 * initialised from the stored configuration.
 */
package com.calbedor.idm.model.notification.impl;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.bo.NotificationSender;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.notification.INotificationSender;
import com.calbedor.idm.model.notification.ISenderManager;
import com.calbedor.idm.util.StringHelper;

/**
 * 基于数据库中发送器配置(NotificationSender)的发送器管理.
 */
public class SenderManager implements ISenderManager {

	private final IDBAccessor dbAccessor;

	public SenderManager(IDBAccessor dbAccessor) {
		this.dbAccessor = dbAccessor;
	}

	public void addSender(NotificationSender sender) throws IdMException {
		dbAccessor.save(sender);
	}

	public NotificationSender findSender(String senderName) throws IdMException {
		// An empty name returns null without querying the database.
		return StringHelper.isEmpty(senderName) ? null : dbAccessor.findObj(NotificationSender.class, "name", senderName);
	}

	public INotificationSender getSenderInstance(String senderName) throws IdMException {
		NotificationSender sender = findSender(senderName);
		if (sender == null) {
			return null;
		}
		INotificationSender instance = newSenderInstance(sender.getSenderClass());
		instance.init(sender);
		return instance;
	}

	public INotificationSender newSenderInstance(String senderClass) throws IdMException {
		try {
			// The class needs a public no-argument constructor and must implement
			// INotificationSender. Any failure to load, construct or cast it is wrapped in an
			// IdMException.
			return (INotificationSender) Class.forName(senderClass).newInstance();
		} catch (Exception e) {
			throw new IdMException("fail to create notification sender [" + senderClass + "]", e);
		}
	}
}
