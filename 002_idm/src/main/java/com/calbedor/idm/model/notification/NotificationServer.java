/*
 * Creates the sender manager, a single worker thread and the notification center, then registers
 * the center with the event manager using a null first argument. notify queues each notification
 * on that worker, and send does the work there. send resolves the sender by name, retries until a
 * send succeeds or the retry limit is reached, settles the status description and saves the
 * notification. start must run before notify or stop, because both use fields that only start
 * sets.
 */
package com.calbedor.idm.model.notification;

import com.calbedor.idm.data.bo.Notification;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.notification.impl.SenderManager;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * 通知服务: 启动时把NotificationCenter登记为所有事件的监听者; 在后台线程中用各自的发送器发送通知,
 * 失败的重试, 结果记入数据库.
 */
public class NotificationServer implements IContextModule {

	private static final Logger LOG = Logger.getLogger(NotificationServer.class);

	/** 最多发送次数; 发送器也可把retried设为该值以停止重试 */
	private static final int MAX_RETRIED = 3;

	private IDSContext idsCtx;

	private ISenderManager senderManager;

	private NotificationCenter notificationCenter;

	private ExecutorService executor;

	public void start(IDSContext idsCtx) throws IdMException {
		this.idsCtx = idsCtx;
		senderManager = new SenderManager(idsCtx.getDbAccessor());
		// With one thread, queued notifications are sent one at a time in the order they were
		// submitted.
		executor = Executors.newSingleThreadExecutor();
		notificationCenter = new NotificationCenter(idsCtx);
		notificationCenter.start();
		idsCtx.getEventManager().registerListener(null, notificationCenter);
	}

	public void stop() {
		notificationCenter.stop();
		executor.shutdown();
	}

	public String getConsoleName() {
		return "NotificationServer";
	}

	public ISenderManager getSenderManager() {
		return senderManager;
	}

	public void notify(List<Notification> notifications) {
		for (final Notification notification : notifications) {
			executor.execute(new Runnable() {
				public void run() {
					send(notification);
				}
			});
		}
	}

	private void send(Notification notification) {
		boolean sent = false;
		try {
			INotificationSender sender = senderManager.getSenderInstance(notification.getSenderName());
			// With retried starting at 0, a sender gets up to three attempts. A notification whose
			// retried count is already 3 is not sent. A name that resolves to no sender skips the
			// loop entirely.
			while (sender != null && !sent && notification.getRetried() < MAX_RETRIED) {
				sent = sender.send(notification);
				if (!sent) {
					notification.setRetried(notification.getRetried() + 1);
				}
			}
		} catch (Exception e) {
			LOG.error("fail to send " + notification, e);
			notification.setStatusDesc(e.getMessage());
		}
		// A reason already recorded, whether from a caught exception or set by the sender, is kept
		// only when sending failed. Otherwise the status becomes "sent", or "failed" when no
		// reason was recorded.
		if (sent || notification.getStatusDesc() == null) {
			notification.setStatusDesc(sent ? "sent" : "failed");
		}
		try {
			idsCtx.getDbAccessor().save(notification);
		} catch (IdMException e) {
			LOG.error("fail to save " + notification, e);
		}
	}
}
