/*
 * Wraps one IClientTransfer and reports outcomes to a ClientTransferManager after delegating to
 * the client. init reports through successOnInitialized or failOnInitialized, getResponse through
 * successOnResponse or failOnResponse, and initCoAppConfig reports only failures. Alongside
 * delegation it keeps timing statistics and three counters (tried, idle, active), which callers
 * drive through the on and end methods. reinit chains init and initCoAppConfig, and runs the
 * second only if the first returned true. The isInitializing and isClosing flags make an
 * overlapping init or close return false at once instead of waiting.
 */
package com.calbedor.idm.interact.agent;

import com.calbedor.idm.util.StringHelper;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * 包装了ClientTransfer
 */
public class ClientTransferProxy {
	
	/**
	 * Type tags for the three-argument constructor; the two-argument constructor uses
	 * PROXY_TYPE_PERM, and getType only returns the stored value.
	 */
	public static final String PROXY_TYPE_TEMP = "temp";
	public static final String PROXY_TYPE_PERM = "perm";
	
	private static final Logger LOG= Logger.getLogger(ClientTransferProxy.class);
	
	private IClientTransfer client=null;
	
	private ClientTransferManager manager=null;
	
	/**
	 * Stamped at the start of getResponse and initCoAppConfig; their finally blocks measure the
	 * elapsed time from it.
	 */
	private long lastAccessTime=0L;
	
	private long lastInitedTime=0L;

	// TODO 这两个时间有什么区别
	private long creationTime=0L;
	
	/**
	 * Running sum of every lastActivedTime, so it grows by each call's duration whether that call
	 * succeeded or failed.
	 */
	private long processTime=0L;

	/**
	 * Incremented in init's finally block, so it counts attempts, including failed ones.
	 */
	private long initedTimes=0L;
	
	/**
	 * Set by a failed init or initCoAppConfig and cleared only by close; a failed getResponse
	 * leaves it unchanged.
	 */
	private Throwable lastError=null;
	
	private boolean isValid;
	
	private volatile boolean isInitializing;
	
	private volatile boolean isClosing;
	
	/**
	 * Duration in milliseconds of the last getResponse or initCoAppConfig call, not a timestamp.
	 */
	private long lastActivedTime=0L;
	
	private String type = PROXY_TYPE_PERM;
	
	/**
	 * Raised by onRefresh and set back to zero by onIdle and endIdle.
	 */
	private int idleCount = 0;
	
	/**
	 * Raised by onTry and reset to zero by onError and endError.
	 */
	private int triedCount = 0;
	
	private int activeCount = 0;
	
	/**
	 * 初始化
	 * 
	 * @param manager
	 * @param client
	 */
	public ClientTransferProxy(ClientTransferManager manager,
			IClientTransfer client) {
		this(manager, client, PROXY_TYPE_PERM);
	}
	
	public ClientTransferProxy(ClientTransferManager manager,IClientTransfer client, String type){
		// Rejecting a null client means the delegating methods never need their own check; manager
		// is not checked.
		if (client == null) {
			throw new NullPointerException(
					"ClientTransfer is null!");
		}
		this.client=client;
		this.manager=manager;
		this.creationTime=System.currentTimeMillis();
		this.type= type;
	}

	public boolean isSocketAlive() {
		return client.isSocketAlive();
	}
	
	public boolean init(){
		// An init that starts while another is running returns false without touching the client
		// or the manager.
		if(isInitializing){
			return false;
		}
		isInitializing=true;
		try{
			client.init();
			manager.successOnInitialized(this);
		}catch(IOException ex){
			LOG.error("Error inited:",ex);
			manager.failOnInitialized(this);
			lastError=ex;
			return false;
		}finally {
			isClosing=false;
			lastInitedTime=System.currentTimeMillis();
			initedTimes++;
			isInitializing=false;
		}
		return true;
	}
	
	public boolean close(){
		if(isClosing)return false;
		isClosing=true;
		client.close();
		// Clearing lastError makes a freshly closed proxy report no error; isClosing is false
		// again on return, so only a concurrent close ever sees it set.
		lastError=null;
		isClosing=false;
		return true;
	}
	
	public byte[] getResponse(byte[] request) throws IOException {
		if(request==null){
			throw new IllegalArgumentException("request bytes is null!");
		}
		// Example: stamped at 1000 and the client returns at 1250, so lastActivedTime becomes 250
		// and processTime grows by 250; the finally block does this even when the exception is
		// rethrown.
		lastAccessTime=System.currentTimeMillis();
		byte[] response=(byte[])null;
		try{
			response=client.getResponse(request);
			manager.successOnResponse(this);
		}catch(IOException ex){
			LOG.error(new StringBuilder("Error getResponse:")
									.append(StringHelper.toString(request))
									.toString(),
									ex);
			manager.failOnResponse(this);
			// Rethrown after the manager is told, so the caller still sees the failure.
			throw ex;
		}finally {
			lastActivedTime=System.currentTimeMillis()-lastAccessTime;
			processTime+=lastActivedTime;
		}
		return response;
	}
	
	public ClientTransferManager getManager() {
		return manager;
	}
	
	public void setManager(ClientTransferManager manager) {
		this.manager = manager;
	}
	
	public long getLastAccessTime() {
		return lastAccessTime;
	}
	
	public void setLastAccessTime(long lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}
	
	public long getLastInitedTime() {
		return lastInitedTime;
	}
	
	public void setLastInitedTime(long lastInitedTime) {
		this.lastInitedTime = lastInitedTime;
	}
	
	public long getCreationTime() {
		return creationTime;
	}
	
	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}
	
	public long getProcessTime() {
		return processTime;
	}
	
	public void setProcessTime(long processTime) {
		this.processTime = processTime;
	}
	
	public long getInitedTimes() {
		return initedTimes;
	}
	
	public void setInitedTimes(long initedTimes) {
		this.initedTimes = initedTimes;
	}
	
	public Throwable getLastError() {
		return lastError;
	}
	
	public boolean isValid() {
		return isValid;
	}
	
	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}

	public String toString(){
		StringBuffer sb=new StringBuffer(256);
		sb.append(super.toString());
        sb.append(";client=").append(client);
        sb.append(";activeCount=").append(activeCount);
        return sb.toString();
	}

	public IClientTransfer getClient() {
		return client;
	}

	/**
	 * The counter increments are synchronized; the resets in onError, endError and endIdle are
	 * not.
	 */
	public synchronized void onTry() {
		triedCount++;
	}

	public synchronized void onRefresh() {
		idleCount++;
	}

	public synchronized void onActive() {
		activeCount++;
	}

	public String getType() {
		return type;
	}

	public synchronized void onIdle() {
		idleCount = 0;
	}

	public void onError() {
		triedCount = 0;
	}
	
	public int getIdleCount() {
		return idleCount;
	}

	public int getTriedCount() {
		return triedCount;
	}

	public int getActiveCount() {
		return activeCount;
	}

	public void endIdle() {
		idleCount = 0;
	}

	public void reinit(){
		boolean initResult = init();
		if (!initResult) {
			// 如果初始化失败了,就不要往下运行
			if (LOG.isDebugEnabled()) {
				LOG.debug("run error while init, so need not to init coApp config");
			}
			return;
		}
		initCoAppConfig();
	}

	public void endError() {
		triedCount = 0;
	}

	/**
	 * Unlike init, a failure here is reported to failOnInitialized and kept in lastError but is
	 * not rethrown, and success triggers no manager callback. Callers learn of a failure only
	 * through lastError; the log lines also need a non-null manager.
	 */
	public void initCoAppConfig() {
		lastAccessTime=System.currentTimeMillis();
		try{
			client.initCoAppConfig();
			LOG.debug(new StringBuilder("successOnResponse while init coAppConfig by client[")
												.append(client)
												.append("], currentIdleSize[")
												.append(manager.currentIdleSize())
												.append("], currentErrorSize[")
												.append(manager.currentErrorSize())
												.append("]")
												.toString());
		}catch(IOException ex){
			manager.failOnInitialized(this);
			lastError=ex;
			LOG.error(new StringBuilder("failOnResponse while init coAppConfig by client[")
												.append(client)
												.append("], currentIdleSize[")
												.append(manager.currentIdleSize())
												.append("], currentErrorSize[")
												.append(manager.currentErrorSize())
												.append("]")
												.toString(),
												ex);
		}finally {
			lastActivedTime=System.currentTimeMillis()-lastAccessTime;
			processTime+=lastActivedTime;
			LOG.info(new StringBuilder("init coApp config, update lastAccessTime[")
												.append(lastAccessTime)
												.append("], lastActivedTime[")
												.append(lastActivedTime)
												.append("], processTime[")
												.append(processTime)
												.append("]")
												.toString());
		}
	}

}
