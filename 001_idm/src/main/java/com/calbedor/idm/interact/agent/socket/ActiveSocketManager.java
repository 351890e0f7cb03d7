/*
 * Queue of proxies in use: active() marks a proxy active, queues it and notifies its host;
 * finish() dequeues it and notifies the host.
 */
package com.calbedor.idm.interact.agent.socket;

import com.calbedor.idm.interact.agent.ClientTransferProxy;

/**
 * 正在使用(忙碌)的ClientTransferProxy队列.
 */
public class ActiveSocketManager extends BaseSocketManager {

	public ActiveSocketManager(SocketHostManager manager) {
		super(manager);
		setName("ActiveQueue/1.0");
	}

	public void active(ClientTransferProxy proxy) {
		proxy.onActive();
		push(proxy);
		manager.getHost(proxy).onActived();
	}

	public void finish(ClientTransferProxy proxy) {
		// The host hears onFinished only if the proxy was actually in the queue, so finishing an
		// unqueued proxy changes no host state.
		if (remove(proxy)) {
			manager.getHost(proxy).onFinished();
		}
	}
}
