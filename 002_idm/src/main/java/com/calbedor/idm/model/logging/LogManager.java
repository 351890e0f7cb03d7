/*
 * Builds audit LogRecords, signs each one, and saves it either through a queue drained by a daemon
 * writer thread or directly. start creates the writer; stop retires it and drains what is left.
 * Records logged before start or after stop are therefore saved on the caller's thread. The log
 * overloads all route into the twelve-argument form, passing null for omitted fields and 0 for an
 * omitted result. Save failures are logged and swallowed, not thrown.
 */
package com.calbedor.idm.model.logging;

import com.calbedor.idm.data.bo.LogRecord;
import com.calbedor.idm.data.bo.RequestInfo;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.security.DataSecurityFactory;
import com.calbedor.idm.security.IDataSecurity;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * 审计日志管理: 生成签名的LogRecord, 经写队列由后台线程写入数据库.
 * 日志类型: 1登录 2用户 3应用 4系统 5审核 7机构 8集群 9同步 10系统通知.
 */
public class LogManager implements LogManagerMBean {

	private static final Logger LOG = Logger.getLogger(LogManager.class);

	private final IDSContext idsCtx;

	/** 签名用的密钥对取自classpath的/ca.key */
	private final IDataSecurity dataSecurity = DataSecurityFactory.getDefaultDataSecurity();

	/**
	 * The queue is an unbounded LinkedBlockingQueue, so offer fails only once Integer.MAX_VALUE
	 * records are waiting.
	 */
	private final BlockingQueue<LogRecord> writeQueue = new LinkedBlockingQueue<LogRecord>();

	/**
	 * volatile, so the writer loop and log see a stop or restart promptly; null means records are
	 * saved directly.
	 */
	private volatile Thread writer;

	public LogManager(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public synchronized void start() {
		writer = new Thread("TRSIDS.LogManager-writer") {
			public void run() {
				// The loop runs only while this thread is the current writer, so after stop or a
				// second start an old thread exits at its next check.
				while (writer == this) {
					try {
						save(writeQueue.take());
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		// A daemon thread, so a waiting take never holds the JVM open at shutdown.
		writer.setDaemon(true);
		writer.start();
	}

	/** 停止后台线程, 写完队列中剩余的日志; 之后的日志直接写入 */
	public synchronized void stop() {
		Thread t = writer;
		// writer is cleared before the interrupt, so the loop's identity check fails even if the
		// interrupt lands during a save. New log calls switch to direct saving.
		writer = null;
		if (t != null) {
			t.interrupt();
		}
		LogRecord record;
		// The remaining records are saved on the thread calling stop, in queue order.
		while ((record = writeQueue.poll()) != null) {
			save(record);
		}
	}

	@Override
	public int getWriteQueueSize() {
		return writeQueue.size();
	}

	public void log(String msg, String userName, byte logType, String hostIP, String idsSess, int result,
			String coApp, String coSess, String detail, String caller, RequestInfo requestInfo, String proxyIPs) {
		LogRecord record = new LogRecord();
		record.setMsg(msg);
		record.setUserName(userName);
		record.setLogType(logType);
		record.setHostIP(hostIP);
		record.setIdsSess(idsSess);
		record.setResult(result);
		record.setCoApp(coApp);
		record.setCoSess(coSess);
		record.setDetail(detail);
		record.setCaller(caller);
		if (requestInfo != null) {
			record.setUserAgent(requestInfo.getUserAgent());
			record.setProxyIPs(requestInfo.getIpList());
		}
		// A non-empty proxyIPs argument replaces the list taken from requestInfo.
		if (!StringHelper.isEmpty(proxyIPs)) {
			record.setProxyIPs(proxyIPs);
		}
		// Signing happens after every field is set and before the record is queued or saved.
		record.sign(dataSecurity);
		// The record is saved on the caller's thread when no writer runs or the queue refuses it.
		if (writer == null || !writeQueue.offer(record)) {
			save(record);
		}
	}

	public void log(String msg, String userName, byte logType, String hostIP, String idsSess, int result,
			String coApp, String coSess, String detail, String caller, String proxyIPs) {
		log(msg, userName, logType, hostIP, idsSess, result, coApp, coSess, detail, caller, null, proxyIPs);
	}

	public void log(String msg, String userName, byte logType, String hostIP, String idsSess, int result,
			String coApp, String coSess, String detail, String caller) {
		log(msg, userName, logType, hostIP, idsSess, result, coApp, coSess, detail, caller, null, null);
	}

	public void log(String msg, String userName, byte logType, String hostIP, String idsSess, int result,
			String coApp, String coSess, String detail) {
		log(msg, userName, logType, hostIP, idsSess, result, coApp, coSess, detail, null, null, null);
	}

	public void log(String msg, String userName, byte logType, String hostIP, String idsSess, String coApp,
			String coSess, int result) {
		log(msg, userName, logType, hostIP, idsSess, result, coApp, coSess, null, null, null, null);
	}

	public void log(String msg, String userName, byte logType, String hostIP, String idsSess, String coApp,
			String coSess) {
		log(msg, userName, logType, hostIP, idsSess, 0, coApp, coSess, null, null, null, null);
	}

	public void log(String msg, String userName, byte logType, String hostIP, String idsSess, String detail) {
		log(msg, userName, logType, hostIP, idsSess, 0, null, null, detail, null, null, null);
	}

	public void log(String msg, String userName, byte logType, String coApp, int result, String detail) {
		log(msg, userName, logType, null, null, result, coApp, null, detail, null, null, null);
	}

	public void log(String msg, String userName, byte logType, String coApp, int result, String detail,
			String caller, RequestContext requestContext) {
		// requestContext must not be null; the client IP, both session ids and the request info
		// all come from it.
		log(msg, userName, logType, requestContext.getClientIP(), requestContext.getServerSessionId(), result,
				coApp, requestContext.getClientSessionId(), detail, caller, requestContext.getRequestInfo(), null);
	}

	/** 登录类日志, 只在开启登录日志时记录 */
	public void logLoginEvent(String msg, String userName, String hostIP, String idsSess, int result,
			String coApp, String coSess, String detail) {
		// When login logging is off, nothing is recorded; type 1 is login.
		if (idsCtx.isWriteLoginLog()) {
			log(msg, userName, (byte) 1, hostIP, idsSess, result, coApp, coSess, detail, null, null, null);
		}
	}

	public void logLoginEvent(String msg, User user, String hostIP, String idsSess, int result,
			String coApp, String coSess, String detail) {
		// A null user is logged with a null user name.
		logLoginEvent(msg, user == null ? null : user.getUserName(), hostIP, idsSess, result, coApp, coSess, detail);
	}

	public void logAppEvent(String msg, String userName, String coApp, int result, String detail) {
		// Type 3 is the app category; host IP and sessions stay null.
		log(msg, userName, (byte) 3, coApp, result, detail);
	}

	public void logSysEvent(String msg, String detail) {
		// System events are logged as user SYSTEM with coApp "ids" and result 0.
		log(msg, "SYSTEM", (byte) 4, "ids", 0, detail);
	}

	/**
	 * Exceptions are caught and logged, so a failing database neither reaches the caller nor ends
	 * the writer thread.
	 */
	private void save(LogRecord record) {
		try {
			idsCtx.getDbAccessor().save(record);
		} catch (Exception e) {
			LOG.error("fail to save " + record + ", msg: " + record.getMsg(), e);
		}
	}
}
