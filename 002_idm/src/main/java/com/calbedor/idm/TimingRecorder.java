/*
 * Keeps named timing points in memory, separately for each thread. record appends a point to a
 * list held in a ThreadLocal, listTimers returns that same list, and clear discards it. Every
 * caller shares the one instance from getInstance, but each thread sees only its own list, so a
 * thread should call clear when its work ends.
 */
package com.calbedor.idm;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录计时点。TimingRecorder将计时结果暂时保存在内存，以方便后期使用
 * 
 */
public class TimingRecorder {

	private static final ThreadLocal<List<TimingPoint>> timingThreadLocal = new ThreadLocal<List<TimingPoint>>();
	
	private static final TimingRecorder timingRecorder = new TimingRecorder();
	
	public static TimingRecorder getInstance() {
		return timingRecorder;
	}
	
	public void record(String name, long processedTime) {
		// A zero or negative duration is dropped and never stored.
		if(processedTime <= 0) {
			return;
		}
		List<TimingPoint> processTimers = timingThreadLocal.get();
		if(processTimers == null) {
			processTimers = new ArrayList<TimingPoint>();
			timingThreadLocal.set(processTimers);
		}
		processTimers.add(new TimingPoint(name, processedTime));
	}
	
	public void clear() {
		timingThreadLocal.remove();
	}

	/**
	 * Returns null if the current thread has recorded nothing since the last clear; otherwise
	 * returns the list that record keeps adding to.
	 */
	public List<TimingPoint> listTimers() {
		List<TimingPoint> pList = timingThreadLocal.get();
		return pList;
	}

	public class TimingPoint {

		private String name;

		private long processedTime;

		public String getName() {
			return name;
		}

		public long getProcessedTime() {
			return processedTime;
		}

		public TimingPoint(String name, long processedTime) {
			super();
			this.name = name;
			this.processedTime = processedTime;
		}
	}
}
