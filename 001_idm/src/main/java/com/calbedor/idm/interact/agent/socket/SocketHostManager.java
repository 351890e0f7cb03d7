/*
 * Runs the connection pool for one host IP, moving each proxy between idle, active and error
 * managers and keeping one SocketHost per configured host, keyed by host string. start must run
 * first: it builds the three managers and the host map, then opens proxies from the
 * ClientTransferManager, whose host lookups need that map. Callers borrow with getClientTransfer,
 * which waits on this object's monitor between tries; the response and initialization callbacks
 * then move the proxy onward under its own lock. Usage, wait and failure counters feed the status
 * strings and getters.
 */
package com.calbedor.idm.interact.agent.socket;

import com.calbedor.idm.interact.agent.AgentBase;
import com.calbedor.idm.interact.agent.ClientTransferManager;
import com.calbedor.idm.interact.agent.ClientTransferProxy;
import com.calbedor.idm.interact.agent.IClientTransfer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SocketHostManager {

	private static final Logger LOG = Logger
			.getLogger(ClientTransferManager.class);
	private Map serverObservers = new Hashtable();
	private ClientTransferManager clientTransferManager;
	private String hostIP;
	/**
	 * Counters for borrow calls, waits, callers now waiting, the highest try at which a borrow
	 * succeeded, waits per try index, and borrows that gave up.
	 */
	private int usedCount = 0;
	private int waitedCount = 0;
	private int currentWaitSize = 0;
	private int actualMaxWaitTimes;
	private int[] waitedCounts;
	private int failedCount = 0;
	
	private IdleSocketManager idleSocketManager = null;
	private ActiveSocketManager activeSocketManager = null;
	private ErrorSocketManager errorSocketManager = null;
	/**
	 * 所有连接对象的实例列表
	 */
	private List<ClientTransferProxy> clientProxies = new ArrayList<ClientTransferProxy>();

	public SocketHostManager(ClientTransferManager clientTransferManager, String hostIP) {
		this.clientTransferManager = clientTransferManager;
		this.hostIP = hostIP;
		reInitWaitedCountArray(clientTransferManager);
	}

	/**
	 * Replaces the per-try wait counts with a zeroed array of getMaxRetry slots; waits past the
	 * last slot show only in waitedCount.
	 */
	public void reInitWaitedCountArray(ClientTransferManager clientTransferManager) {
		waitedCounts = new int[clientTransferManager.getMaxRetry()];
	}

	/**
	 * Starts socket pool manager and opens client transfer proxies, but don't
	 * get any client transfer from socket pool.
	 */
	public void start() {
		initStatusMgrs();
		openProxies();
	}

	/**
	 * The host map is filled after the managers, and openProxy relies on it through getHost.
	 */
	void initStatusMgrs() {
		errorSocketManager = new ErrorSocketManager(this); // 错误的连接
		errorSocketManager.start();

		idleSocketManager = new IdleSocketManager(this); // 空闲的Socket连接
		idleSocketManager.start();

		activeSocketManager = new ActiveSocketManager(this); // 忙碌的SOCKET连接
		activeSocketManager.start();

		initSocketHosts();
	}
	
	private void initSocketHosts() {
		String[] hosts = clientTransferManager.getAgent().getHosts();
		int port = clientTransferManager.getAgent().getPort();
		for (int i = 0; i < hosts.length; i++) {
			// Null or empty host names are skipped; a repeated name replaces the earlier
			// SocketHost.
			if ((hosts[i] == null) || (hosts[i].length() <= 0)) {
				continue;
			}
			SocketHost observer = new SocketHost(this, hosts[i], port);
			serverObservers.put(hosts[i], observer);
		}
		LOG.info((serverObservers.size()) + "SocketServerObservers initialized!");
	}

	/**
	 * Stops the socket pool manager and close all client transfer proxies.
	 */
	public void stop() {
		idleSocketManager.stop();
		errorSocketManager.stop();
		activeSocketManager.stop();
		closeProxies();
	}

	void openProxies() {
		IClientTransfer clientTransfers[] = getClientTransferManager()
				.createClientTransfers(hostIP);
		for (int i = 0; i < clientTransfers.length; i++) {
			openProxy((IClientTransfer) clientTransfers[i]);
		}
	}

	/**
	 * The proxy is listed and reported to its host before init runs.
	 */
	ClientTransferProxy openProxy(IClientTransfer clientTransfer) {
		ClientTransferProxy client = new ClientTransferProxy(
				clientTransferManager, clientTransfer);
		clientProxies.add(client);
		getHost(client).onOpened();
		client.init();
		return client;
	}

	public void initProxies() {
		LOG.info("socketHostManager init with clientProxies.size["
						+ clientProxies.size() + "]");
		for (ClientTransferProxy client : clientProxies) {
			client.initCoAppConfig();
		}
	}

	void closeProxies() {
		for (int i = 0; i < clientProxies.size(); i++) {
			closeProxy((ClientTransferProxy) clientProxies.get(i));
		}
		// The list is dropped, so getClients, getClientSize, toString and the other readers of it
		// must not be called after stop.
		clientProxies = null;
	}

	void closeProxy(ClientTransferProxy client) {
		if (client == null) {
			return;
		}
		client.close();
		getHost(client).onClosed();
	}

	public ClientTransferProxy[] getClients() {
		return (ClientTransferProxy[]) clientProxies
				.toArray(new ClientTransferProxy[0]);
	}

	/**
	 * Gets a client transfer proxy object.
	 * 
	 */
	public ClientTransferProxy getClientTransfer() {
		return _getClientTransfer(0);
	}

	/**
	 * Holds this object's monitor throughout; wait releases it so synchronized callers such as
	 * resetIdleSockets can run. The try limit applies only when getMaxRetry exceeds 5, otherwise
	 * waiting repeats until an idle proxy appears. With maxRetry 10: at tries 0 to 9 an empty
	 * queue adds to waitedCount and waitedCounts[try], with currentWaitSize raised once at try 0;
	 * at try 10 failedCount rises, currentWaitSize drops and null is returned. A proxy found at
	 * try 3 instead lowers currentWaitSize, lifts actualMaxWaitTimes to at least 3 and is made
	 * active.
	 */
	private ClientTransferProxy _getClientTransfer(int triedCount) {
		int nMaxRetry = clientTransferManager.getMaxRetry();
		int waitTimeMs = clientTransferManager.getWaitTime();

		synchronized (this) {
			usedCount++;
			while (true) {
				// 获取任意连接实例
				ClientTransferProxy client = idleSocketManager.getClientTransfer();
				if (client != null) {
					if (triedCount >= 1) {
						currentWaitSize--;
					}
					if (triedCount > actualMaxWaitTimes) {
						actualMaxWaitTimes = triedCount;
					}
					activeSocketManager.active(client);
					return client;
				}
				if (nMaxRetry > 5) {
					if (triedCount >= nMaxRetry) // 超过重试次数则失败返回NULL
					{
						failedCount++;
						currentWaitSize--;
						return null;
					}

				}
				try {
					// wait and ask for another.
					waitedCount++;
					if (triedCount == 0) {
						currentWaitSize++;
					}
					if (triedCount < waitedCounts.length) {
						waitedCounts[triedCount]++;
					}
					wait(waitTimeMs);
				} catch (InterruptedException e) {
					LOG.info("getClientTransfer wait error:" + e.getMessage());
				}
				triedCount++;
			}
		}
	}

	/**
	 * Gets current socket pool status (idle, active, error, used, waited, and
	 * failed) as a string.
	 * 
	 */
	public String currentSocketsStatus() {
		// Produces text such as (Idle,Busy,Err)=3,1,0;(Used,Wait,Fail)=20,4,0;topWait=2.
		StringBuffer sb = new StringBuffer(64);
		sb.append("(Idle,Busy,Err)=");
		sb.append(idleSocketManager.size());
		sb.append(',');
		sb.append(activeSocketManager.size());
		sb.append(',');
		sb.append(errorSocketManager.size());
		sb.append(";");

		sb.append("(Used,Wait,Fail)=");
		sb.append(usedCount);
		sb.append(',');
		sb.append(waitedCount);
		sb.append(',');
		sb.append(failedCount);
		sb.append(";");
		sb.append("topWait=");
		sb.append(actualMaxWaitTimes);
		sb.append(".");
		return sb.toString();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		int socketNum = clientProxies.size();
		sb.append("SocketHostManager [").append(socketNum).append(
				" clientTransfers,");
		for (int i = 0; i < socketNum; i++) {
			sb.append(i + 1).append(": ").append(clientProxies.get(i))
					.append("\n");
		}
		return sb.toString();
	}

	public int currentIdleSize() {
		return idleSocketManager.size();
	}

	public int currentActiveSize() {
		return activeSocketManager.size();
	}

	public int currentErrorSize() {
		return errorSocketManager.size();
	}

	public void failOnResponse(ClientTransferProxy client) {
		// Locking the proxy keeps this two-step move from interleaving with another state change
		// on the same proxy.
		synchronized (client) {
			activeSocketManager.finish(client);
			errorSocketManager.enter(client);
		}
	}

	public SocketHost getHost(ClientTransferProxy client) {
		// A null client, or a host missing from the map, gives null.
		if (client == null) {
			return null;
		}
		return (SocketHost) serverObservers.get(client.getClient().getHost());
	}

	public void successOnResponse(ClientTransferProxy client) {
		synchronized (client) {
			activeSocketManager.finish(client);
			// The idle manager may close the proxy instead of queuing it if it rejects it.
			idleSocketManager.enter(client);
		}
	}

	public void failOnInitialized(ClientTransferProxy client) {
		synchronized (client) {
			idleSocketManager.remove(client);
			errorSocketManager.enter(client);
		}
	}

	public void successOnInitialized(ClientTransferProxy client) {
		synchronized (client) {
			// The proxy's server node key is registered with the agent before it leaves the error
			// manager.
			clientTransferManager.getAgent().addServerNodeKey(client.getClient().getNodeKeyOfIDSServer());
			errorSocketManager.leave(client);
			idleSocketManager.enter(client);
		}
	}

	public ClientTransferManager getClientTransferManager() {
		return clientTransferManager;
	}

	public AgentBase getAgent() {
		return clientTransferManager.getAgent();
	}

	/**
	 * return the ips that the connection is live
	 * @return
	 */
	public String[] getActiveHosts() {
		List hosts = new ArrayList();
		// Hashtable key order is unspecified, so the hosts come back in no fixed order.
		Iterator iterator = serverObservers.keySet().iterator();
		while(iterator.hasNext()){
			SocketHost observer = (SocketHost) serverObservers.get(iterator.next());
			if(observer.isActive()){
				hosts.add(observer.getServerHost());
			}
		}
		return (String[]) hosts.toArray( new String[0]);
	}
	
	public int getActiveSize(){
		return currentActiveSize();
	}
	
	public int getErrorSize(){
		return currentErrorSize();
	}
	
	public int getIdleSize(){
		return currentIdleSize();
	}
	
	public int getClientSize(){
		return clientProxies.size();
	}
	
	public int getUsedCount(){
		return usedCount;
	}
	
	public int getFailedCount(){
		return failedCount;
	}
	
	public String[] getProxies(){
		ClientTransferProxy[] clients=getClients();
		String[] proxies=new String[clients.length];
		for (int i=0;i<clients.length;i++) {
			proxies[i]=clients[i].toString();
		}
		return proxies;
	}
	
	public int getWaitedCount(){
		return waitedCount;
	}
	
	/**
	 * 获取当前等待数据详细信息
	 * @return
	 */
	public String getWaitedCountArrayDetail() {
		StringBuffer sb = new StringBuffer(16);
		sb.append("Retry: ");
		int sumWaitedArray = 0;
		// Slots print one-based with no separator: waitedCounts [5,2,0] with waitedCount 9 gives
		// Retry: [1]: 5[2]: 2[3]: 0; Others: 2.
		for (int i=0; i<waitedCounts.length; i++) {
			sb.append("[").append(i+1).append("]: ").append(waitedCounts[i]);
			sumWaitedArray += waitedCounts[i];
		}
		// Others covers waits the array does not hold, such as those past its last slot or from
		// before a reinit or setWaitedCount; it is left out when not positive.
		if (waitedCount - sumWaitedArray > 0) 
			sb.append("; Others: ").append(waitedCount - sumWaitedArray);
		return sb.toString();
	}

	public void setWaitedCount(int waitCount) {
		waitedCount = waitCount;
	}

	public int getCurrentWaitSize() {
		return currentWaitSize;
	}

	public String getClientActiveCountDetail() {
		ClientTransferProxy[] clients=getClients();
		StringBuffer sb = new StringBuffer(16);
		for (int i=0;i<clients.length;i++) {
			// Unlike the wait detail, client indices here start at 0.
			sb.append("[Client ").append(i).append("]: ").append(clients[i].getActiveCount());
		}
		return sb.toString();
	}

	public int getActualMaxWaitTimes() {
		return actualMaxWaitTimes;
	}

	/**
	 * Shares the monitor used by borrowing, so no borrow runs while a host's idle proxies move to
	 * the error manager; removeByHost has already marked them as leaving idle.
	 */
	public synchronized void resetIdleSockets(String host) {
		LOG.info("Idle Sockets reset invoked.host:" + host);
		//remove all the idle sockets of this host.
		ClientTransferProxy[] clientTransfers = idleSocketManager.removeByHost(host);
		for (int i = 0; i < clientTransfers.length; i++) {
			LOG.debug( (clientTransfers[i].toString()) + "reset to errorSocketManager.");
			errorSocketManager.enter(clientTransfers[i]);
		}
		LOG.info("Idle Sockets reset successfully.Size=" + clientTransfers.length);
	}
	
	public Map getServerObservers() {
		return serverObservers;
	}

	public String getHostIP() {
        return hostIP;
    }

    public boolean isAlive() {
    	// Alive means only that the error manager holds no proxy.
    	if(currentErrorSize()==0){
    		return true;
    	}
    	return false;
    }
}
