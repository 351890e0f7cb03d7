// Stand-in for the maker's library (com.calbedor.dev4): judges, per client IP, whether requests come too
// often (more than maxClick within the last timeUnit seconds). Holds only the members the project calls.
package com.calbedor.dev4.security.dos;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class DosAttackJudger {
	/** the include mode checks only the listed paths; the exclude mode checks all but the listed paths */
	private static final String MODE_EXCLUDE = "exclude";

	/** client IP -> times (ms) of its recent requests, oldest first */
	private final ConcurrentHashMap<String, LinkedList<Long>> requests = new ConcurrentHashMap<String, LinkedList<Long>>();
	private volatile long expiryTime = 60000;
	private final Timer cleaner = new Timer("DosAttackJudger-cleaner", true);

	public DosAttackJudger() {
		cleaner.schedule(new TimerTask() {
			public void run() {
				removeExpired();
			}
		}, 60000, 60000);
	}

	/** an IP whose last request is older than this (ms) is forgotten */
	public void setExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
	}

	/**
	 * true if the request is not subject to the check: the IP is in excludeIps, or the path is
	 * outside the checked paths of the mode (see MODE_EXCLUDE). A path entry ending with "*" is a prefix.
	 */
	public boolean shouldPass(Set paths, Set excludeIps, String mode, String path, String clientIp) {
		if (excludeIps != null && excludeIps.contains(clientIp))
			return true;
		boolean listed = false;
		if (paths != null && path != null) {
			for (Iterator it = paths.iterator(); it.hasNext() && !listed;) {
				String p = String.valueOf(it.next());
				listed = p.endsWith("*") ? path.startsWith(p.substring(0, p.length() - 1)) : path.equals(p);
			}
		}
		return MODE_EXCLUDE.equals(mode) ? listed : !listed;
	}

	/** records this request of the IP; true if it made more than maxClick requests within timeUnit seconds */
	public boolean shouldDenyBySuspect(int timeUnit, int maxClick, String clientIp) {
		long now = System.currentTimeMillis();
		LinkedList<Long> times = requests.get(clientIp);
		if (times == null) {
			times = new LinkedList<Long>();
			LinkedList<Long> old = requests.putIfAbsent(clientIp, times);
			if (old != null)
				times = old;
		}
		synchronized (times) {
			times.addLast(Long.valueOf(now));
			while (!times.isEmpty() && (times.getFirst().longValue() <= now - timeUnit * 1000L || times.size() > maxClick + 1))
				times.removeFirst();
			return times.size() > maxClick;
		}
	}

	public int getMapSize() {
		return requests.size();
	}

	public String getRequestInfo(String clientIp) {
		LinkedList<Long> times = requests.get(clientIp);
		if (times == null)
			return "ip[" + clientIp + "] has no request recorded";
		synchronized (times) {
			return "ip[" + clientIp + "] requests in window: " + times.size()
					+ (times.isEmpty() ? "" : ", first at " + times.getFirst() + ", last at " + times.getLast());
		}
	}

	public void stop() {
		cleaner.cancel();
		requests.clear();
	}

	private void removeExpired() {
		long limit = System.currentTimeMillis() - expiryTime;
		for (Iterator<LinkedList<Long>> it = requests.values().iterator(); it.hasNext();) {
			LinkedList<Long> times = it.next();
			synchronized (times) {
				if (times.isEmpty() || times.getLast().longValue() < limit)
					it.remove();
			}
		}
	}
}
