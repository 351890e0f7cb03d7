/*
 * Agent variant that sends every byte-array transfer through a ClientTransferManager, which it
 * builds and starts in onStart and stops in onStop. Its monitoring getters expose that manager's
 * socket and queue state and the timeout notifier's lists. The getters that use the manager first
 * check whether it has been created.
 */
package com.calbedor.idm.interact.agent;

import com.calbedor.idm.exception.ClientTransferException;
import com.calbedor.idm.exception.IdMException;

import java.io.IOException;

import org.apache.log4j.Logger;

public class AgentV2 extends AgentBase {
	
	private static final Logger LOG = Logger.getLogger(AgentV2.class);
	
	/**
	 * Stays null until onStart runs, which is why the status getters check for null.
	 */
	private ClientTransferManager clientTransferManager;
	
	public AgentV2(String cfgFile) {
		super(cfgFile);
	}

	@Override
	protected TransferResult doTransfer(byte[] request) throws IOException, ClientTransferException {
		return clientTransferManager.doTransfer(request);
	}

	@Override
	protected TransferResult doTransfer(byte[] request, String nodeKey) throws IOException, ClientTransferException {
		return clientTransferManager.doTransfer(request, nodeKey);
	}
	
	@Override
	protected void onLoadProperties() {
	}

	@Override
	protected void onStart() {
		// Start-up order: the manager is created and started, beforeInit sends its notifications,
		// init runs, and then the global login URL, same-domain SSO info and server charset are
		// fetched.
		clientTransferManager = new ClientTransferManager(this);
		clientTransferManager.start();
		
		beforeInit();
		
		clientTransferManager.init();
		
		getGlobalLoginUrl();
		
		getSameDomainSSOInfoFromIDS();
		
		getIdmServerCharset();
	}
	
	/**
	 * Sends the add-co-app, group-sync and user-sync notifications together, and only when
	 * shouldNotifyIdsToAddCoApp() returns true. Subclasses can override this protected hook.
	 */
	protected void beforeInit() {
		if(shouldNotifyIdsToAddCoApp()) {
			notifyIdsToAddCoApp();
			notifyIdsToConfigGroupSync();
			notifyIdsToConfigUserSync();
		}
	}
	
	@Override
	protected void onStop() {
		clientTransferManager.stop();
	}

	public ClientTransferManager getClientTransferManager() {
	    return clientTransferManager;
	}
	
    public boolean isSocketAlive() {
    	if(clientTransferManager == null) {
    		LOG.error("clientTransferManager==null! so just return false.");
    		return false;
    	}
        return clientTransferManager.isSocketAliveNow();
    }
    
    /**
     * Returns -1 when the manager has not been created, so this case is told apart from a real
     * size of zero. The busy and error getters below use the same rule.
     */
    public long currentIdleQueueSize() {
    	if(clientTransferManager == null) {
    		return -1;
    	}
        return clientTransferManager.currentIdleSize();
    }
    
    public long currentBusyQueueSize() {
    	if(clientTransferManager == null) {
    		return -1;
    	}
        return clientTransferManager.currentBusySize();
    }
    
    public long currentErrorQueueSize() {
    	if(clientTransferManager == null) {
    		return -1;
    	}
        return clientTransferManager.currentErrorSize();
    }
    
    public String currentSocketStatus() {
    	if(clientTransferManager == null) {
    		return "clientTransferManager is null!";
    	}
    	return clientTransferManager.currentSocketsStatus();
    }
    
    public int getTimeoutedSessionIdSize() {
        return asyncNotifier.getTimeoutedSessionIds().size();
    }
    
    public int getNotifyFailedSessionIdSize() {
        return asyncNotifier.getNotifyFailedSessionIds().size();
    }
    
    /**
     * Clears the notifier's live list directly, discarding ids that have not yet been reported.
     */
    public void resetTimeoutedSessionId() {
        asyncNotifier.getTimeoutedSessionIds().clear();
    }
    
    public int getMaxAllowTimeOutSessionIdNumber() {
        return asyncNotifier.getMaxAllowSessionIdNumber();
    }
    
    /**
     * Returns the hostIPs array itself rather than a copy, so callers share it with this agent.
     */
    @Override
    public String[] getHosts() {
    	return this.hostIPs;
    }
}
