/*
 * Keeps the idle proxies of a SocketHostManager in the queue inherited from BaseSocketManager and
 * notifies each proxy's SocketHost as proxies enter and leave it. enter queues a proxy only if
 * isValidClient accepts it and closes it otherwise; getClientTransfer pops one and marks it as
 * leaving; removeByHost pulls out every proxy of one host. A background runnable refreshes each
 * listed proxy and sends a ping through the ClientTransferManager, until that manager reports its
 * thread done.
 */
package com.calbedor.idm.interact.agent.socket;

import com.calbedor.idm.interact.agent.ClientTransferManager;
import com.calbedor.idm.interact.agent.ClientTransferProxy;
import com.calbedor.idm.interact.protocol.RequestPacket;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class IdleSocketManager extends BaseSocketManager {

	private static final Logger LOG = Logger
			.getLogger(ClientTransferManager.class);
	private static final int DEFAULT_WAIT_TIME = 15000;
	// config items
	private int waitMillis;
	/**
	 * -1 as no threshold.
	 */
	private int maxActivedCount;
	/**
	 * -1 as no threshold.
	 */
	private int maxIdleCount;
	
	
	public IdleSocketManager(SocketHostManager manager) {
		super(manager);
		super.setName("IdleQueue/1.0");
		// Wait time in milliseconds, read from the agent property socket.dispatchWaitMillis with
		// 15000 as the default.
		waitMillis = manager.getAgent().getPropertyAsInt(
				"socket.dispatchWaitMillis", DEFAULT_WAIT_TIME);
		// The thread is only built here, named after the agent; its runnable drives the refresh
		// and ping cycle.
		monitorThread= new Thread(new IdleSocketBackgroundProcessor(this));
		monitorThread.setName("TRSIDSAgent.IdleQueueBackground."+manager.getAgent().getAgentName());
		
		// 0 is kept as is; any other value outside 3000..90000 falls back to the default
		if (waitMillis!=0&&(waitMillis < 3000 || waitMillis > 90000)) {
			// For example 2000 or 100000 becomes 15000, while 0, 3000 and 60000 stay.
			waitMillis = 15000;
		}
		LOG.info("waitMillis when get idle socket: " + waitMillis);
	}
	
	/**
	 * The proxy is told it is idle before it is queued, and the host is notified only after it is
	 * queued.
	 */
	public void enter(ClientTransferProxy client) {
		if (isValidClient(client)) {
			// inform the client object that it is idle
			client.onIdle();
			super.push(client);
			manager.getHost(client).onEnterIdle();
		} else {
			closeProxy(client);
		}
	}
	/**
	 * Notifies the host that the proxy leaves idle, then closes it through SocketHostManager,
	 * which also reports the close to the host.
	 */
	private void closeProxy(ClientTransferProxy client) {
		manager.getHost(client).onLeaveIdle();
		manager.closeProxy(client);
	}

	
	void refresh(ClientTransferProxy client) {
		if (isValidClient(client)) {
			client.onRefresh();
		} else {
			closeProxy(client);
		}
	}

	/**
	 * Proxies of type perm are accepted outright; any other is accepted only when its active or
	 * idle count has reached the matching limit, and a limit of -1 disables that test.
	 */
	private boolean isValidClient(ClientTransferProxy client) {
		if (client.getType()=="perm") {
			return true;
		}
		if (isMaxActiveCount(client) || isMaxIdleCount(client)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isMaxActiveCount(ClientTransferProxy client) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(client.getClient().getNodeKeyOfIDSServer() + "'s ActiveCount=" + client.getActiveCount() + ",maxActiveCount=" + maxActivedCount);
		}
		return maxActivedCount == -1 ? false : client.getActiveCount() >= maxActivedCount; 
	}

	private boolean isMaxIdleCount(ClientTransferProxy client) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(client.getClient().getNodeKeyOfIDSServer() + "'s IdleCount=" + client.getIdleCount() + ",maxIdleCount=" + maxIdleCount);
		}
		return maxIdleCount == -1 ? false : client.getIdleCount() >= maxIdleCount;
	}
	
	/**
	 * Does not touch the queue, so callers must already have taken the proxy out, as pop and
	 * removeByHost do.
	 */
	private void leave(ClientTransferProxy client) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("ClientTransferProxy ("+ client+ ")to leave the idle queue.");
		}
		client.endIdle();
		manager.getHost(client).onLeaveIdle();
	}


	public ClientTransferProxy getClientTransfer() {
		ClientTransferProxy client = super.pop();
		if (LOG.isDebugEnabled()) {
			LOG.debug("ClientTransferProxy ("+ client+ ") get it.");
		}
		if (client != null) {
			leave(client);
			return client;
		}
		return null;
	}
	
	public ClientTransferProxy[] removeByHost(String host) {
		LOG.info("ClientTransfers to host("+ host+ ") to remove from idle queue.");
		List toRemoveProxies = new ArrayList();
		// A null host yields an empty array without locking the list.
		if (host == null)
			return (ClientTransferProxy[]) (toRemoveProxies
					.toArray(new ClientTransferProxy[0]));

		synchronized (clientTransferProxies) {
			int i = 0;
			// The index advances only when nothing is removed, because remove shifts later entries
			// down: with [A(h), B(h), C(x)] and host h, A and B are both removed at index 0, C
			// then moves i to 1 and [A, B] is returned. A null entry ends the scan.
			while (i < clientTransferProxies.size()) {
				ClientTransferProxy proxy = (ClientTransferProxy) clientTransferProxies
						.get(i);
				if (proxy == null) {
					break;
				}
				if (host.equals(proxy.getClient().getHost())) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Proxy:" + proxy
								+ " to remove from idle queue.");
					}
					clientTransferProxies.remove(i);
					// leave idle queue 
					leave(proxy);
					toRemoveProxies.add(proxy);
				} else {
					i++;
				}

			}
			LOG.info("The size of ClientTransfer2Remove is:" + toRemoveProxies.size());
			return (ClientTransferProxy[]) (toRemoveProxies
					.toArray(new ClientTransferProxy[0]));
		}
		
	}
	
	public ClientTransferProxy getClientTransfer(String nodeKey) {
		// The node key is ignored; any idle proxy is returned.
		return getClientTransfer();
	}

	
	class IdleSocketBackgroundProcessor implements Runnable {
		private final Logger LOG = Logger
				.getLogger(IdleSocketBackgroundProcessor.class);
		static final int DETECT_INTERVAL = 120000;

		private IdleSocketManager idleSocketManager;
		IdleSocketBackgroundProcessor(IdleSocketManager idleSocketManager) {
			this.idleSocketManager = idleSocketManager;
		}

		/**
		 * The done flag is checked once per cycle, before the 120-second sleep, so stopping can
		 * take up to one interval; an interrupted sleep or any exception is logged and the loop
		 * carries on.
		 */
		public void run() {
			while (true) {
				if (idleSocketManager.getClientTransferManager().isThreadDone()) {
					break;
				}
				try {
					try {
						Thread.sleep(IdleSocketBackgroundProcessor.DETECT_INTERVAL);
					} catch (InterruptedException e) {
						LOG.info("IdleSocketBackgroundProcessor interrupted. ");
					}

					ClientTransferProxy proxies[] = idleSocketManager
							.listAllProxies();
					int pingSockets = proxies.length;
					if (pingSockets > 0) {
						for (int i = 0; i < pingSockets; i++) {
							idleSocketManager.refresh(proxies[i]);
						}
					}
					this.ping();
				} catch (Exception e) {
					LOG.error("---------- IdleQueueBackgroundProcessor Thread Error------------");
					LOG.error(e);
					LOG.error("------------------------------------------");
				}
			}
		}

		/**
		 * Sends a request with code 100 and an empty payload; a failure is only logged, and the
		 * empty array is returned either way.
		 */
		private byte[] ping() {
			byte nullByte[] = new byte[0];
			try {
				RequestPacket req = new RequestPacket((byte) 100,nullByte);
				idleSocketManager.getClientTransferManager().doTransfer(req.toBytes());
			} catch (Exception e) {
				LOG.error("agent and ids disconnected! agent=" + manager.getAgent(), e);
			}
			return nullByte;
		}
	}
}
