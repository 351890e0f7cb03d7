/*
 * Background thread that runs a status check, sleeps ten seconds and repeats until interrupted;
 * callers read the boolean SSO server flag through isSSOServerAlive.
 */
package com.calbedor.idm.interact.agent.watcher;

import com.calbedor.idm.interact.agent.IAgent;

import org.apache.log4j.Logger;

/**
 * 服务器运行监视
 *
 */
public class ServerStatusWatcher extends Thread {
	private static final Logger LOG = Logger.getLogger(ServerStatusWatcher.class);
	
	private static final int SLEEP_MS = 10000;
	
	private boolean isSSOServerAlive;
	
	public ServerStatusWatcher(IAgent agent){
	}

	public boolean isSSOServerAlive() {
		return isSSOServerAlive;
	}
	

	@Override
	public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
            	checkServerStatus();
                sleep(SLEEP_MS);
            } catch (InterruptedException e) {
                // restore the flag so the loop ends
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Any other exception from a check is logged, and the loop keeps polling.
                LOG.error(e);
            }
        }
	}

	private void checkServerStatus() {
	}

}
