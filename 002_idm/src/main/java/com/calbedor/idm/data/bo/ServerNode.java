/*
 * Mutable snapshot of one server process: network address and ports, process id, session counts,
 * memory figures and three timestamps, all read and written through plain accessors.
 */
package com.calbedor.idm.data.bo;

/**
 * 集群中的一台IDS服务器, 由其自身每30秒刷新一次.
 */
public class ServerNode {
	private int id;
	private String serverAddress;
	/**
	 * serverPort and socketPort are separate ints that default to 0 until set, and no range check
	 * is applied to either.
	 */
	private int serverPort;
	private int socketPort;
	private int processId;
	/**
	 * Session counters are ints and memory figures are longs. Each value is stored as supplied and
	 * none is derived from another, so freeMemory plus usedMemory is not checked against any
	 * total.
	 */
	private int anonymousSessions;
	private int loginedSessions;
	private long freeMemory;
	private long usedMemory;
	/**
	 * createdTime, startedTime and refreshedTime default to 0, and nothing here sets them from the
	 * clock. A reader comparing refreshedTime with the current time depends on whoever last called
	 * setRefreshedTime.
	 */
	private long createdTime;
	private long startedTime;
	private long refreshedTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public int getSocketPort() {
		return socketPort;
	}

	public void setSocketPort(int socketPort) {
		this.socketPort = socketPort;
	}

	public int getProcessId() {
		return processId;
	}

	public void setProcessId(int processId) {
		this.processId = processId;
	}

	public int getAnonymousSessions() {
		return anonymousSessions;
	}

	public void setAnonymousSessions(int anonymousSessions) {
		this.anonymousSessions = anonymousSessions;
	}

	public int getLoginedSessions() {
		return loginedSessions;
	}

	public void setLoginedSessions(int loginedSessions) {
		this.loginedSessions = loginedSessions;
	}

	public long getFreeMemory() {
		return freeMemory;
	}

	public void setFreeMemory(long freeMemory) {
		this.freeMemory = freeMemory;
	}

	public long getUsedMemory() {
		return usedMemory;
	}

	public void setUsedMemory(long usedMemory) {
		this.usedMemory = usedMemory;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getStartedTime() {
		return startedTime;
	}

	public void setStartedTime(long startedTime) {
		this.startedTime = startedTime;
	}

	public long getRefreshedTime() {
		return refreshedTime;
	}

	public void setRefreshedTime(long refreshedTime) {
		this.refreshedTime = refreshedTime;
	}
}
