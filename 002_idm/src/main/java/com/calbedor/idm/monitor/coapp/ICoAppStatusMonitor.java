package com.calbedor.idm.monitor.coapp;

/**
 * 协作应用(SSO API型)状态监控: 接收应用定时发来的状态报告, 并记录应用的连接和断开.
 */
public interface ICoAppStatusMonitor {

	/**
	 * Starts periodic disconnect checks.
	 */
	void start();

	/**
	 * Stops the checks and forgets all reports.
	 */
	void stop();

	/** 处理应用coAppName的一次报告, 返回给应用的应答 */
	String updateCoAppStaus(String coAppName, String operation);
}
