/*
 * Per-server counters of sockets by state (created, error, idle, active) plus the address to
 * connect to. Socket managers move the counters through the synchronized `on*` callbacks, such as
 * `OnEnterError`/`onLeaveError` from the error manager. Each enter call must be matched by its
 * leave call, or counts drift. The getters read without locking.
 */
package com.calbedor.idm.interact.agent.socket;

import com.calbedor.idm.interact.agent.ClientTransferManager;

public class SocketHost {
	private String serverName;//暂时没用到

	private int createdSocketCount;

	private int socketCountThreshold;//暂时没用到

	private int errorSocketCount;

	private int idleSocketCount;

	private int activeSocketCount;

	private String serverHost;//服务器地址 e.g. 192.168.0.1

	private int serverPort;//服务器端口号

	private SocketHostManager manager;

	public SocketHost(SocketHostManager manager, String host, int port) {
		this.manager = manager;
		this.serverHost = host;
		this.serverPort = port;
	}

	public String getServerName() {
		return serverName;
	}

	public int getCreatedSocketCount() {
		return createdSocketCount;
	}

	public int getSocketCountThreshold() {
		return socketCountThreshold;
	}

	public int getErrorSocketCount() {
		return errorSocketCount;
	}

	public int getIdleSocketCount() {
		return idleSocketCount;
	}

	public int getActiveSocketCount() {
		return activeSocketCount;
	}

	public ClientTransferManager getClientTransferManager() {
		return manager.getClientTransferManager();
	}

	public synchronized void onOpened() {
		createdSocketCount++;
	}

	public synchronized void OnEnterError() {
		errorSocketCount++;
	}

	public synchronized void onLeaveError() {
		errorSocketCount--;
	}

	public synchronized void onEnterIdle() {
		idleSocketCount++;
	}

	public synchronized void onLeaveIdle() {
		idleSocketCount--;
	}

	public synchronized void onActived() {
		activeSocketCount++;
	}

	public synchronized void onFinished() {
		activeSocketCount--;
	}

	public synchronized void onClosed() {
		createdSocketCount--;
	}

	public String getServerHost() {
		return serverHost;
	}

	public int getServerPort() {
		return serverPort;
	}

	/**
	 * True when at least one created socket is not in error, e.g. 3 created and 3 in error gives
	 * false; with none created it is also false.
	 */
	public boolean isActive() {
		return (errorSocketCount < createdSocketCount);
	}

	/**
	 * Sums only the per-state counts and leaves out `createdSocketCount`, so the two totals can
	 * differ.
	 */
	public int getTotalSocketCount() {
		return (errorSocketCount + activeSocketCount + idleSocketCount);
	}
}
