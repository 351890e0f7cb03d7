/*
 * A FIFO list of ClientTransferProxy objects for one SocketHostManager, with an optional
 * background thread that start() runs as a daemon and stop() interrupts. A subclass must assign
 * monitorThread before start(). push appends at the tail and pop takes from the head. remove and
 * listAllProxies work on the same list under its lock.
 */
package com.calbedor.idm.interact.agent.socket;

import com.calbedor.idm.interact.agent.ClientTransferManager;
import com.calbedor.idm.interact.agent.ClientTransferProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个SocketHostManager中某一状态(空闲/忙碌/错误)的ClientTransferProxy队列, 可带一个后台线程.
 */
public class BaseSocketManager {

	protected SocketHostManager manager;

	protected Thread monitorThread;

	/**
	 * The list is also the lock object for every operation except size(), which reads it directly.
	 */
	protected List clientTransferProxies = new ArrayList();

	private String name;

	public BaseSocketManager(SocketHostManager manager) {
		this.manager = manager;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Does nothing when no monitorThread was set; as a daemon, the thread does not keep the JVM
	 * alive.
	 */
	public void start() {
		if (monitorThread != null) {
			monitorThread.setDaemon(true);
			monitorThread.start();
		}
	}

	public void stop() {
		if (monitorThread != null) {
			monitorThread.interrupt();
		}
	}

	public void push(ClientTransferProxy proxy) {
		synchronized (clientTransferProxies) {
			clientTransferProxies.add(proxy);
		}
	}

	/**
	 * @return 队首的proxy, 队列为空时返回null
	 */
	public ClientTransferProxy pop() {
		synchronized (clientTransferProxies) {
			return clientTransferProxies.isEmpty() ? null : (ClientTransferProxy) clientTransferProxies.remove(0);
		}
	}

	public boolean remove(ClientTransferProxy proxy) {
		synchronized (clientTransferProxies) {
			return clientTransferProxies.remove(proxy);
		}
	}

	public ClientTransferProxy[] listAllProxies() {
		synchronized (clientTransferProxies) {
			// Copies the list while holding the lock, so callers can iterate the array while other
			// threads change the queue.
			return (ClientTransferProxy[]) clientTransferProxies.toArray(new ClientTransferProxy[0]);
		}
	}

	public int size() {
		return clientTransferProxies.size();
	}

	public ClientTransferManager getClientTransferManager() {
		return manager.getClientTransferManager();
	}

	public String toString() {
		return name + "(" + size() + ")";
	}
}
