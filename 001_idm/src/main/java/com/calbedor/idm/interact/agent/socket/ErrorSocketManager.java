/*
 * Holds client proxies whose sockets failed and retries them on a background thread. `enter`
 * queues a client, marks it as errored and raises its host's error count. `leave` and `closeProxy`
 * both lower that count, so each exit from the queue balances one `enter`. The inner processor
 * loops until the transfer manager reports its thread done. On each pass it takes the queued
 * proxies and calls `refresh` on each, which either reinitialises the client or gives it up once
 * the try limit is passed.
 */
package com.calbedor.idm.interact.agent.socket;

import com.calbedor.idm.interact.agent.ClientTransferProxy;

import org.apache.log4j.Logger;

public class ErrorSocketManager extends BaseSocketManager {
	//最大重连次数, -1:不管连接多少次均不断开socket
	private int maxTriedCount = -1;

	public ErrorSocketManager(SocketHostManager manager) {
		super(manager);
		super.setName("ErrorSocket/1.0");

		// The processor keeps a reference to this manager and reads the queue and the done flag
		// through it.
		monitorThread = new Thread(new ErrorSocketBackgroundProcessor(this));
		monitorThread.setName(new StringBuffer("TRSIDSAgent.ErrorSocketBackground.").append(
				manager.getAgent().getAgentName()).toString());
	}

	public void enter(ClientTransferProxy client) {
		// Checking first keeps one failure from queuing a client twice and from raising the host
		// error count twice.
		if (!clientTransferProxies.contains(client)) {
			super.push(client);
			client.onError();
			manager.getHost(client).OnEnterError();
		}
	}

	private boolean isValidClient(ClientTransferProxy client) {
		if (maxTriedCount == -1) {
			return true;
		}

		// Uses <=, so the limit itself still earns one more try.
		if (client.getTriedCount() <= maxTriedCount) {
			return true;
		}
		return false;
	}

	/**
	 * 定时重试错误队列中的Socket,超过设定次数不重试则直接扔掉Error 队列中的Socket
	 *
	 */
	void refresh(ClientTransferProxy client) {
		if (isValidClient(client)) {
			// `onTry` runs before `reinit`, so the attempt is counted even if `reinit` fails.
			client.onTry();
			client.reinit();
		} else {
			//超过设定次数or关闭Error Queue，不再重试该Socket
			closeProxy(client);
		}
	}

	/**
	 * Lowers the host error count before the host manager closes the proxy, matching the raise
	 * made in `enter`.
	 */
	private void closeProxy(ClientTransferProxy client) {
		manager.getHost(client).onLeaveError();
		manager.closeProxy(client);
	}

	public void leave(ClientTransferProxy client) {
		super.remove(client);
		manager.getHost(client).onLeaveError();
	}

	/**
	 * 处理后台状态为Error的Socket
	 *
	 */
	class ErrorSocketBackgroundProcessor implements Runnable {
		private final Logger LOG;

		static final int RETRY_INTERVAL = 30000;

		private ErrorSocketManager errorSocketManager;

		public ErrorSocketBackgroundProcessor(ErrorSocketManager errorSocketManager) {
			LOG = Logger.getLogger(ErrorSocketBackgroundProcessor.class);
			this.errorSocketManager = errorSocketManager;
		}

		public void run() {
			LOG.info("ErrorQueueBackgroundProcessor started..");
			while (!errorSocketManager.getClientTransferManager().isThreadDone()) {
				try {
					// The loop runs over the returned array, with its length taken once, not over
					// the live queue.
					ClientTransferProxy[] proxies = errorSocketManager.listAllProxies();
					int errorAmount = proxies.length;
					if (errorAmount > 0) {
						LOG.info(new StringBuffer("find ").append(errorAmount).append(" error socket, now re-init.").toString());

						for (int i = 0; i < errorAmount; i++) {
							errorSocketManager.refresh(proxies[i]);
						}
					}
				} catch (Exception e) {
					LOG.error("---------- ErrorQueueBackgroundProcessor Thread Error------------");
					LOG.error(e);
					LOG.error("------------------------------------------");
				}

				try {
					// Waits 30 seconds between passes; an interrupt only logs, and the loop then
					// re-checks `isThreadDone`.
					Thread.sleep(RETRY_INTERVAL);
				} catch (InterruptedException ie2) {
					LOG.info("ErrorQueueBackgroundProcessor interrupted..");
				}
			}
			LOG.info(new StringBuffer("ErrorQueueBackgroundProcessor finished. manager.isThreadDone: ")
						.append(errorSocketManager.getClientTransferManager().isThreadDone()).toString());
		}

	}

	/**
	 * @return Returns the maxErrorCount.
	 */
	public int getMaxTriedCount() {
		return maxTriedCount;
	}

	/**
	 * @param maxErrorCount The maxErrorCount to set.
	 */
	public void setMaxTriedCount(int maxErrorCount) {
		this.maxTriedCount = maxErrorCount;
	}

}
