/*
 * Holds the check state of one application on one node: its interval, counters, last result and
 * last check time. It also works out when the next check is due and turns a server status plus the
 * last result into display text. setLastCheckTime also fills the string form of the time.
 * getNextChecktime uses whether that string is empty to tell a checked application from a
 * never-checked one.
 */
package com.calbedor.idm.model.service.coapp;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.module.analysis.AnalysisResult;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.Date;

/**
 * 用于保存应用检测的结果信息
 * 
 */
public class CoAppCheckWrapper {
	
	/**
	 * Milliseconds per minute (60 × 1000 = 60000), so 10L × this value is 600000 ms.
	 */
	final private static int TIME_CONVERT_VALUE = 60 * 1000;

	/** 应用标识 **/
	private int coAppId;
	private CoApp coApp;
	
	/** 检测间隔时间 **/
	private long checkerSleepTime;
	
	/** 检测当前节点 **/
	private String currentNode;
	
	/** 失败次数 **/
	private int failedCheckCount;
	
	/** 检测总次数 **/
	private int totalCheckedCount;
	
	/** 上次检测结果 **/
	private String lastCheckResult;
	
	/** 上次检测时间 **/
	private long lastCheckTime;

	/** 上次检测时间字符串 **/
	private String lastCheckTimeAsString;
	
	/** 检测结果 **/
	private AnalysisResult result;
	
	/**
	 * The id is read from coApp at once, so coApp must not be null. Until setters are called, the
	 * sleep time and both counters stay 0.
	 */
	public CoAppCheckWrapper(String currentNodeKey, CoApp coApp) {
		this.currentNode = currentNodeKey;
		this.coAppId = coApp.getCoAppId();
		this.coApp = coApp;
	}
	
	/**
	 * @return the coAppId
	 */
	public int getCoAppId() {
		return coAppId;
	}

	/**
	 * @param coAppId
	 *            the coAppId to set
	 */
	public void setCoAppId(int coAppId) {
		this.coAppId = coAppId;
	}

	/**
	 * @return the checkerSleepTime
	 */
	public long getCheckerSleepTime() {
		return checkerSleepTime;
	}

	/**
	 * @param checkerSleepTime
	 *            the checkerSleepTime to set
	 */
	public void setCheckerSleepTime(long checkerSleepTime) {
		this.checkerSleepTime = checkerSleepTime;
	}

	/**
	 * @return the currentNode
	 */
	public String getCurrentNode() {
		return currentNode;
	}

	/**
	 * @param currentNode
	 *            the currentNode to set
	 */
	public void setCurrentNode(String currentNode) {
		this.currentNode = currentNode;
	}

	/**
	 * @return the failedCheckCount
	 */
	public int getFailedCheckCount() {
		return failedCheckCount;
	}

	/**
	 * @param failedCheckCount
	 *            the failedCheckCount to set
	 */
	public void setFailedCheckCount(int failedCheckCount) {
		this.failedCheckCount = failedCheckCount;
	}

	/**
	 * @return the totalCheckedCount
	 */
	public int getTotalCheckedCount() {
		return totalCheckedCount;
	}

	/**
	 * @param totalCheckedCount
	 *            the totalCheckedCount to set
	 */
	public void setTotalCheckedCount(int totalCheckedCount) {
		this.totalCheckedCount = totalCheckedCount;
	}

	/**
	 * @return the lastCheckResult
	 */
	public String getLastCheckResult() {
		return lastCheckResult;
	}

	/**
	 * @param lastCheckResult
	 *            the lastCheckResult to set
	 */
	public void setLastCheckResult(String lastCheckResult) {
		this.lastCheckResult = lastCheckResult;
	}

	/**
	 * @return the lastCheckTime
	 */
	public long getLastCheckTime() {
		return lastCheckTime;
	}

	/**
	 * @param lastCheckTime
	 *            the lastCheckTime to set
	 */
	public void setLastCheckTime(long lastCheckTime) {
		this.lastCheckTime = lastCheckTime;
		// The string form is kept in step here. Once this runs with a time that gives a non-empty
		// string, getNextChecktime treats the application as already checked.
		setLastCheckTimeAsString(DateUtil.timeMillisToString(this.lastCheckTime));
	}

	/**
	 * @return the lastCheckTimeAsString
	 */
	public String getLastCheckTimeAsString() {
		return lastCheckTimeAsString;
	}

	/**
	 * @param lastCheckTimeAsString
	 *            the lastCheckTimeAsString to set
	 */
	public void setLastCheckTimeAsString(String lastCheckTimeAsString) {
		this.lastCheckTimeAsString = lastCheckTimeAsString;
	}

	/**
	 * @return the result
	 */
	public AnalysisResult getResult() {
		return result;
	}

	/**
	 * @param result
	 *            the result to set
	 */
	public void setResult(AnalysisResult result) {
		this.result = result;
	}
	   
    public long getNextChecktime(Date idmServerStartedDate) {
    	long nextCheckTime = 0;
    	// A previous check means the next check is the last time plus the interval: a last check
    	// at T with a sleep of 300000 gives T+300000. A zero sleep time makes it due right away.
    	if (!StringHelper.isEmpty(this.getLastCheckTimeAsString())) {
    		nextCheckTime = getLastCheckTime() + getCheckerSleepTime();
    	} else {
            // 服务刚启动10分钟内, 从启动时间起延后10分钟检测
            if (System.currentTimeMillis() - idmServerStartedDate.getTime() < 
            	       10L * TIME_CONVERT_VALUE) {
            	 // For a server started at S and checked at S+4 min, this gives S+10 min. Every
            	 // unchecked application waits until ten minutes after startup.
            	 nextCheckTime = idmServerStartedDate.getTime() + 10L * TIME_CONVERT_VALUE;
            } else {
            	         // With no create date this falls back to now, so each call moves the
            	         // result three minutes past the moment of the call.
            	         long  createdDataAsLong = coApp.getCreateDate() == null ? System.currentTimeMillis() : coApp.getCreateDate().getTime();
            	         long  beforehandStartupToAutoCheckInIDMNormalTime = 3L * TIME_CONVERT_VALUE;
            			 nextCheckTime =    createdDataAsLong + beforehandStartupToAutoCheckInIDMNormalTime;
            }
    	}
        return nextCheckTime;
   }
   
   
	   
   /**
    * The branch order decides overlaps. "是" with NOTCONNECTED gives "已连接" first, and "否" wins over
    * any failure result. The two failure results beat both "短连接" and a plain "是", so "是" with
    * FAILEDTOMAXCOUNT gives the long-term problem text. Any unmatched pair, including null inputs,
    * returns an empty string.
    */
   public String getStatusDescription(String coAppStatusFromServer) {
	   if ("是".equals(coAppStatusFromServer)
			   && "NOTCONNECTED".equals(this.lastCheckResult)) {
		   return "已连接";
	   } else if ("否".equals(coAppStatusFromServer)) {
		   return "应用与IDS未连接";
	   } else if ("FAILEDNOTTOMAXCOUNT".equals(this.lastCheckResult)) {
		   return "应用与IDS已连接，但通信有问题";
	   } else if ("FAILEDTOMAXCOUNT".equals(this.lastCheckResult)) {
		   return "应用与IDS已连接，但通信长时间存在问题";
	   } else if ("短连接".equals(coAppStatusFromServer)) {
		   return "短连接";
	   } else if ("是".equals(coAppStatusFromServer)) {
		   return "应用与IDS的连接状态正常";
	   } else {
		   return "";
	   }
   }
}
