/*
 * Tracks which collaborating applications are connected, based on their periodic reports. Each
 * accepted report stamps the app's last connect time and records the report time in a concurrent
 * map. A connect event is logged when the app was not already in the map. A daemon thread wakes
 * every minute; for each entry older than five minutes it removes the entry, stamps a disconnect
 * time and logs a disconnect event. stop ends the thread and clears the map.
 */
package com.calbedor.idm.monitor.coapp.impl;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.monitor.coapp.ICoAppStatusMonitor;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 应用每60秒报告一次(operationReport); 报告即记为应用的最近连接时间. 超过5分钟没有报告的应用记为断开
 * (与IdentityServer.isCoAppConnected对SSO API型应用的判断一致).
 */
public class CoAppStatusMonitor implements ICoAppStatusMonitor {

	private static final Logger LOG = Logger.getLogger(CoAppStatusMonitor.class);

	private static final String OPERATION_REPORT = "operationReport";

	private static final long DISCONNECT_AFTER = 5 * 60 * 1000L;

	private final IDSContext idsCtx;

	/** 应用名 -> 最近一次报告的时刻 */
	private final Map<String, Long> reported = new ConcurrentHashMap<String, Long>();

	/**
	 * volatile so the run loop sees stop setting it to null, or a later start replacing it.
	 */
	private volatile Thread checker;

	public CoAppStatusMonitor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public synchronized void start() {
		checker = new Thread("TRSIDS.CoAppStatusMonitor") {
			public void run() {
				// The loop runs only while this thread is still the current checker, so after stop
				// or a restart an old thread exits at its next wake-up.
				while (checker == this) {
					try {
						Thread.sleep(60 * 1000L);
					} catch (InterruptedException e) {
						return;
					}
					checkDisconnected(System.currentTimeMillis());
				}
			}
		};
		checker.setDaemon(true);
		checker.start();
	}

	public synchronized void stop() {
		Thread t = checker;
		checker = null;
		if (t != null) {
			t.interrupt();
		}
		reported.clear();
	}

	public String updateCoAppStaus(String coAppName, String operation) {
		if (!OPERATION_REPORT.equals(operation)) {
			return "unknownOperation";
		}
		CoApp coApp = findCoApp(coAppName);
		if (coApp == null) {
			LOG.warn("status report from unknown coApp[" + coAppName + "]");
			return "unknownCoApp";
		}
		long now = System.currentTimeMillis();
		coApp.setLastConnectTime(now);
		// put returns the previous time, which is null only on the first report since start or
		// since the entry was dropped as disconnected, so each connection is logged once.
		if (reported.put(coAppName, now) == null) {
			idsCtx.getLogManager().logAppEvent("协作应用[" + coAppName + "]已连接", "SYSTEM", coAppName, 0, "");
		}
		return "success";
	}

	/** 超时未报告的应用记为断开 */
	void checkDisconnected(long now) {
		for (Iterator<Map.Entry<String, Long>> it = reported.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Long> entry = it.next();
			// With a one-minute check and a five-minute limit, an app that last reported at t is
			// dropped at the first check after t + 300000 ms, i.e. between five and six minutes
			// later.
			if (now - entry.getValue() <= DISCONNECT_AFTER) {
				continue;
			}
			it.remove();
			CoApp coApp = findCoApp(entry.getKey());
			if (coApp != null) {
				coApp.setLastDisconnectTime(now);
			}
			idsCtx.getLogManager().logAppEvent("协作应用[" + entry.getKey() + "]已断开", "SYSTEM", entry.getKey(), -1,
					"最近一次报告于" + new java.util.Date(entry.getValue()));
		}
	}

	private CoApp findCoApp(String coAppName) {
		return idsCtx.getCoAppManager().findCoAppByName(coAppName);
	}
}
