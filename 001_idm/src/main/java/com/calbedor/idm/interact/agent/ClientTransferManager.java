/*
 * Routes request bytes to one of several socket hosts and returns the reply, keeping a map from
 * host to SocketHostManager that start fills with one manager per IDS connect address. doTransfer
 * picks a host by node key or by round robin, takes a proxy from that host's manager and sends; on
 * an IOException or an all-zero reply it resets that host's idle sockets and retries once on an
 * alive host. Proxy success and failure callbacks are passed to the manager that owns the proxy's
 * host, and the JMX counters are sums over all managers. start must run before init, doTransfer
 * and the callbacks, since they all read the map that start fills.
 */
package com.calbedor.idm.interact.agent;

import com.calbedor.idm.exception.ClientTransferException;
import com.calbedor.idm.interact.agent.socket.ClientTransferManagerMXBean;
import com.calbedor.idm.interact.agent.socket.SocketHostManager;
import com.calbedor.idm.util.EnvUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * ClientTransfer管理器.
 * <ol>
 * <li>start：为每个IDS连接地址启动一个SocketHostManager</li>
 * <li>doTransfer：将数据发送到服务器，出错或应答全为0时切换HOST重试</li>
 * </ol>
 */
public class ClientTransferManager implements
		ClientTransferManagerMXBean 
{	
	/**
	 * Shared by all instances; only start, stop, the transfer path and the status helpers write to
	 * it.
	 */
	private static final Logger LOG = Logger.getLogger(ClientTransferManager.class);
	
	/**
	 * Only these two values are compared in isValid; any status other than STATUS_STARTED counts
	 * as not valid.
	 */
	public final static int STATUS_STOPPED = 0;
	public final static int STATUS_STARTED = 1;

	private AgentBase agent = null;	
	/**
	 * The default of 25 is always overwritten in the constructor with the agent's value.
	 */
	private int maxClients = 25;

	private static String name = "ClientTransferManager/1.0";
	/**
	 * Set to true by stop; this class only stores it and exposes it through isThreadDone.
	 */
	private boolean isThreadDone = false; 
	/**
	 * Guards start against a second run while one is in progress; stop clears it so a later start
	 * can proceed.
	 */
	private boolean isStarting = false;
	private boolean isStopping = false;
	private int status = STATUS_STOPPED;

	/**
	 * Keyed by host string, so two connect addresses with the same host leave only the later
	 * manager in the map.
	 */
	private Map<String,SocketHostManager> socketMgrMapByNode = new HashMap<String,SocketHostManager>();
	// 轮询选择可用HOST的计数
	private int selectNo;
	
	/**
	 * These defaults seed maxRetry and waitTimeMs, which JMX can change at runtime through the
	 * MXBean setters.
	 */
	public final static int DEFAULT_RETRY = 15;
	public final static int DEFAULT_WAIT_MS = 800;
	private int maxRetry = DEFAULT_RETRY;
	private int waitTimeMs = DEFAULT_WAIT_MS;

	/**
	 * 构造函数.
	 * @param agent
	 */
	public ClientTransferManager(AgentBase agent) {
		this.agent = agent;
		// Every new manager begins stopped, so isValid is false until the status is changed
		// elsewhere.
		this.setStatus(STATUS_STOPPED);
		this.maxClients = agent.getMaxClients();
	}

	/**
	 * 启动ClientTransfer.
	 */
	public void start() {
		// Already started means nothing to do; isValid reads only the status field.
		if(this.isValid()){
			return;
		}
		if(this.isStarting){
			LOG.debug("get start status is true, so return directly!");
			return;
		}
		this.isStarting = true;

		// One manager is created and started per address, in array order; an empty array leaves
		// the map empty, and selectHost then throws on every transfer.
		SocketAddr [] addrs = agent.getIDSConnectAddrs();
		for(int i = 0 ; i < addrs.length ; i ++){
			SocketAddr socketAddr = addrs[i] ;
			String host = socketAddr.getHost() ;
			SocketHostManager socketHostMgr = new SocketHostManager(this, host);
			socketMgrMapByNode.put(host, socketHostMgr) ;
			
			socketHostMgr.start(); 
			
			// Idle and error sizes are totals over all managers registered so far, not just the
			// one just started.
			LOG.info("connect "+socketAddr+" successfully with currentIdleSize["+this.currentIdleSize()+"], currentErrorSize["+this.currentErrorSize()+"]");
		}

		// MBean registration runs only when EnvUtil reports JDK 1.5 or higher.
		if(EnvUtil.isJDK15OrHigher()){
			LOG.info("is JDK15 Or Higher, so register MBeans");
			this.registerSocketHostManagerMBean();
		}
	}
	
	/**
	 * 初始化
	 */
	public void init(){
		// Iterates the map that start filled, so calling this before start, or with no addresses,
		// initialises nothing.
		LOG.info("SocketHostManager init by socketMgrMapByNode.size["+this.socketMgrMapByNode.size()+"]");
		for(SocketHostManager socketHostManager : this.socketMgrMapByNode.values()){
			socketHostManager.initProxies();
			LOG.info("SocketHostManager "+socketHostManager+"initialized successfully!");
		}
	}

	void registerSocketHostManagerMBean(){
		// A registration failure is logged as a warning and swallowed, so start carries on.
		try{
			MBeanRegisiter.registerSocketHostManagerMBean(this);
		}catch(Exception e){
			LOG.warn("register MBean error, so monitor scoket throught JMX is disable", e);
		}
		LOG.info("monitor scoket throught JMX is enable");
	}

	/**
	 * 停止ClientTransfer.
	 */
	public void stop() {
		// Cleared before the validity check so a start that was cut short can run again even when
		// stop returns early.
		this.isStarting = false;
		if(!this.isValid()){
			return;
		}
		// A second stop call arriving while one is in progress returns at once.
		if(this.isStopping){
			return; // 重复关闭，直接返回
		}
		this.isStopping = true;

		this.setThreadDone(true); // 停止线程

		// Each host manager is stopped in map iteration order; a manager that throws here leaves
		// isStopping true and the status unchanged.
		for(Iterator iter = this.socketMgrMapByNode.keySet().iterator() ; iter.hasNext() ;){
			String hostIP = (String)iter.next() ;
			SocketHostManager socketHostMgr = this.socketMgrMapByNode.get(hostIP) ;
			socketHostMgr.stop() ;
		}

		LOG.info("SocketServerObserverManager stop successfully!");

		this.setStatus(STATUS_STOPPED); // 停止成功
		this.isStopping = false;
	}

	/**
	 * 向服务器发送数据.
	 * @param request - 发送的请求数据
	 * @return TransferResult - 服务器的应答数据
	 * @throws ClientTransferException 
	 */
	public TransferResult doTransfer(byte[] request) throws ClientTransferException {
		// An empty node key makes selectHostByNodeKey fall back to round robin.
		return this.doTransfer(request, null) ;
	}
	
	/**
	 * 根据nodeKey，向服务器发送数据
	 * @param request
	 * @param nodeKey
	 * @return
	 * @throws ClientTransferException 
	 */
	public TransferResult doTransfer(byte[] request, String nodeKey) throws ClientTransferException{
		// Throws ClientTransferException when no host is alive; a host found by node key is used
		// without checking whether it is alive.
		SocketHostManager socketHostMgr = this.selectHostByNodeKey(nodeKey);
		ClientTransferProxy clientProxy = socketHostMgr.getClientTransfer() ;
		// Code -100 is used when the chosen host's manager returns no proxy; the message names the
		// host and node key.
		if(clientProxy==null){
			throw new ClientTransferException(-100
					, "Can't Get ClientTransfer from "+socketHostMgr.getHostIP()+", nodeKey="+nodeKey);
		}

		byte[] responseBytes = null ;
		try{
			responseBytes = clientProxy.getResponse(request);
		}catch(IOException e){
			LOG.error("run error while get response by clientProxy["+clientProxy+"], nodeKey["+nodeKey+"], so reset and retry!", e);
			// 如果出错，从列表中删除，并且重新执行
			responseBytes = this.resetSocketPoolAndRetry(request, nodeKey
					, socketHostMgr, clientProxy, responseBytes);
		}
		
		// Also checks a reply that came from a retry; since the helper only reassigns its own
		// parameters, a second reset here targets the first host and proxy again.
		if(this.isAllZeroResponse(responseBytes)){
			LOG.error("get responseBytes["+StringHelper.toString(responseBytes)+"] is all zero by clientProxy["+clientProxy+"], nodeKey["+nodeKey+"], so reset and retry!");
			responseBytes = this.resetSocketPoolAndRetry(request, nodeKey
					, socketHostMgr, clientProxy, responseBytes);
		}
		
		if(LOG.isDebugEnabled()){
			LOG.debug("get responseBytes["+StringHelper.toString(responseBytes)+"] by clientProxy["+clientProxy+"], nodeKey["+nodeKey+"]");
		}
		TransferResult tr = new TransferResult() ;
		tr.setBytes(responseBytes) ;
		// The node key is read from the proxy chosen first in this method, whatever host the retry
		// used.
		tr.setNodeKey(clientProxy.getClient().getNodeKeyOfIDSServer()) ;
		
		return tr;
	}
	
	/** 如果出错，从列表中删除，并且重新执行 */
	private byte[] resetSocketPoolAndRetry(byte[] request, String nodeKey,
			SocketHostManager socketHostMgr, ClientTransferProxy clientProxy,
			byte[] responseBytes) throws ClientTransferException {
		// Kept before the reset so the retry's log line and error message can name the host that
		// failed.
		String previousSocket = socketHostMgr.getHostIP();

		// May return the same manager again, since selectHost picks by round robin among all alive
		// hosts, including the one just reset.
		socketHostMgr = resetSocketHostMgr(nodeKey, socketHostMgr, clientProxy);

		clientProxy = socketHostMgr.getClientTransfer();
		
		return this.getResponseAgain(request, nodeKey, socketHostMgr,
				clientProxy, previousSocket, responseBytes);
	}

	/** 判断是不是全部32个0 */
	private boolean isAllZeroResponse(byte[] responseBytes) {
		// 检查服务端结果是不是0000000这种情况
		String responseAsStr = StringHelper.toString(responseBytes);
		if(LOG.isDebugEnabled()){
			LOG.debug("get responseAsStr["+responseAsStr+"]");
		}
		// Only an exact match with 32 '0' characters counts; a reply of any other length or
		// content returns false.
		if("00000000000000000000000000000000".equals(responseAsStr)){
			LOG.error("get responseBytes is 32's zero");
			return true;
		}
		return false;
	}
	
	/** 重新获取应答 */
	private byte[] getResponseAgain(byte[] request, String nodeKey,
			SocketHostManager socketHostMgr, ClientTransferProxy clientProxy,
			String previousSocket, byte[] responseBytes)
			throws ClientTransferException {
		// This exception carries no numeric code, unlike the -100, -101 and -102 cases.
		if (clientProxy == null) {
			throw new ClientTransferException(previousSocket
					+ " not online, so change to " + socketHostMgr.getHostIP()
					+ ", but cannot get ClientTransfer from it. nodeKey="
					+ nodeKey);
		}
		LOG.info(previousSocket + " not online, so change to "
				+ socketHostMgr.getHostIP());

		try {
			// Exactly one retry: a second IOException resets the new host's idle sockets and ends
			// in code -101, naming both hosts.
			responseBytes = clientProxy.getResponse(request);
		} catch (IOException e1) {
			socketHostMgr
					.resetIdleSockets(clientProxy.getClient().getHost());
			throw new ClientTransferException(-101,
					"Can't Get Response from " + previousSocket + " and "
							+ socketHostMgr.getHostIP()
							+ ", nodeKey=" + nodeKey);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("get responseBytes[" + responseBytes
					+ "] by clientProxy[" + clientProxy + "]");
		}
		
		return responseBytes;
	}

	/** 重新获取可用的socket */
	private SocketHostManager resetSocketHostMgr(String nodeKey,
			SocketHostManager socketHostMgr, ClientTransferProxy clientProxy)
			throws ClientTransferException {
		// Resets idle sockets for the failing proxy's host before choosing again, so the next
		// selection sees that host's updated state.
		socketHostMgr.resetIdleSockets(clientProxy.getClient().getHost());
		try {
			socketHostMgr = selectHost();
		} catch (ClientTransferException e2) {
			// The original exception is replaced by code -102 with the same message.
			throw new ClientTransferException(-102,
					"Not any alive socket!");
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("get socketHostMgr[" + socketHostMgr + "]");
		}
		return socketHostMgr;
	}

	/** 通过nodeKey选择HOST */
	public SocketHostManager selectHostByNodeKey(String nodeKey) throws ClientTransferException {
		SocketHostManager socketHostMgr = null ;
		// A key that StringHelper.isEmpty accepts means no preference, so round robin decides.
		if(StringHelper.isEmpty(nodeKey)){
			// 如果为空，则轮询取HOST，否则按nodeKey取HOST
			socketHostMgr = this.selectHost() ;
		}else{
			// Matching is by host text, not by a separate node table, so a node key must equal or
			// end one of the agent's host IPs.
			SocketAddr socketAddr = this.findSocketAddr(nodeKey);
			if(socketAddr!=null){
				socketHostMgr = this.socketMgrMapByNode.get(socketAddr.getHost()) ;
			}
			if(LOG.isDebugEnabled()){
				LOG.debug("get socketHostMgr["+socketHostMgr+"] by nodeKey["+nodeKey+"], socketAddr["+socketAddr+"]");
			}
			// An unknown key, or a host with no manager, quietly falls back to round robin rather
			// than failing.
			if(socketHostMgr==null){
				socketHostMgr = this.selectHost() ;
			}
		}
		if(LOG.isDebugEnabled()){
			LOG.debug("get socketHostMgr["+socketHostMgr+"] by nodeKey["+nodeKey+"]");
		}
		return socketHostMgr ;
	}
	
	/**
	 * 从可用的HOST中轮询选择一个.
	 * @return SocketHostManager
	 */
	private SocketHostManager selectHost() throws ClientTransferException {
		// The alive list is rebuilt on every call from map iteration order, so the index below
		// applies to the current alive set only.
		List listWorkingNode = new ArrayList(this.socketMgrMapByNode.size()) ;
		for(Iterator iter = this.socketMgrMapByNode.keySet().iterator() ; iter.hasNext() ;){
			String hostIP = (String)iter.next();
			SocketHostManager socketHostMgr = this.socketMgrMapByNode.get(hostIP) ;
			if(socketHostMgr.isAlive()){
				listWorkingNode.add(socketHostMgr) ;
			}
		}

		int fineSize = listWorkingNode.size()	;
		if(fineSize==0){
			throw new ClientTransferException("Not any alive socket!") ;
		}
		
		// Math.abs keeps the index valid after selectNo wraps negative. Example with 3 alive
		// hosts: selectNo 7 gives 7 % 3 = 1, the second host, then selectNo becomes 8; selectNo -5
		// gives -5 % 3 = -2, so index 2.
		int nSelect = Math.abs(this.selectNo%fineSize);
		// Shared by every caller and updated without synchronisation, so concurrent callers can
		// receive the same index.
		this.selectNo++ ;
		
		return (SocketHostManager)listWorkingNode.get(nSelect) ;
	}

	/**
	 * Uses currentIdleSize on each manager, separate from getIdleSize, which sums getIdleSize as
	 * int for JMX.
	 */
	long currentIdleSize() {
		long nResult = 0;
		for(Iterator iter = this.socketMgrMapByNode.keySet().iterator() ; iter.hasNext() ;){
			String hostIP = (String)iter.next();
			SocketHostManager socketHostMgr = this.socketMgrMapByNode.get(hostIP) ;
			nResult += socketHostMgr.currentIdleSize();
		}
		return nResult ;
	}

	/**
	 * Return the current busy number of ClientTransfer.
	 * 
	 * @return long
	 */
	long currentBusySize() {
		long nResult = 0;
		for(Iterator iter = this.socketMgrMapByNode.keySet().iterator() ; iter.hasNext() ;){
			String hostIP = (String)iter.next();
			SocketHostManager socketHostMgr = this.socketMgrMapByNode.get(hostIP) ;
			nResult += socketHostMgr.currentActiveSize();
		}
		return nResult ;
	}

	/**
	 * Return the current error number of ClientTransfer.
	 * 
	 * @return long
	 */
	long currentErrorSize() {
		long nResult = 0;
		for(Iterator iter = this.socketMgrMapByNode.keySet().iterator() ; iter.hasNext() ;){
			String hostIP = (String)iter.next();
			SocketHostManager socketHostMgr = this.socketMgrMapByNode.get(hostIP) ;
			nResult += socketHostMgr.currentErrorSize();
		}
		return nResult ;
	}

	/**
	 * 打印当前的Socket状态.
	 * @return
	 */
	public String currentSocketsStatus(){
		// Capacity is 64 characters per host; the output looks like "Used,Wait,Fail(All)=u;w;f:
		// host:status  host:status  ".
		StringBuffer sb = new StringBuffer(64 * this.socketMgrMapByNode.size()) ;
		sb.append("Used,Wait,Fail(All)=");
		sb.append(this.getUsedCount()+";");
		sb.append(this.getWaitedCount()+";");
		sb.append(this.getFailedCount()+": ");
		
		for(Iterator iter = this.socketMgrMapByNode.keySet().iterator() ; iter.hasNext() ;){
			String hostIP = (String)iter.next();
			SocketHostManager socketHostMgr = this.socketMgrMapByNode.get(hostIP) ;
			sb.append(socketHostMgr.getHostIP()+":"+socketHostMgr.currentSocketsStatus());
			sb.append("  ");
		}
		return sb.toString() ;
	}

	/**
	 * 查看是否至少有一个socket是可用的
	 * @return
	 */
	public boolean isSocketAliveNow(){
		// True when any manager reports idle or active sockets; with no managers both sums are 0
		// and the result is false.
		if(this.currentIdleSize()>0){
			return true;
		}
		if(this.currentBusySize()>0) {
			return true ;
		} 
		return false ;
	}
	
	/**
	 * 处理发送异常
	 * @param proxy
	 */
	public void failOnResponse(ClientTransferProxy proxy){
		// The proxy's client host must be a key that start registered; otherwise the map lookup
		// gives null and the next call throws a NullPointerException.
		IClientTransfer client = proxy.getClient();
		SocketHostManager socketHostMgr = this.getSocketHostManager(client.getHost()) ;
		socketHostMgr.failOnResponse(proxy);
	}
	
	/**
	 * 处理发送成功
	 * @param proxy
	 */
	public void successOnResponse(ClientTransferProxy proxy){
		IClientTransfer client = proxy.getClient();
		SocketHostManager socketHostMgr = this.getSocketHostManager(client.getHost()) ;
		socketHostMgr.successOnResponse(proxy);
	}

	/**
	 * 尝试初始化失败
	 * @param proxy
	 */
	public void failOnInitialized(ClientTransferProxy proxy){
		IClientTransfer client = proxy.getClient();
		SocketHostManager socketHostMgr = this.getSocketHostManager(client.getHost()) ;
		socketHostMgr.failOnInitialized(proxy);		
	}
	
	/**
	 * 尝试初始化成功.
	 * @param proxy
	 */
	public void successOnInitialized(ClientTransferProxy proxy){
		IClientTransfer client = proxy.getClient();
		SocketHostManager socketHostMgr = this.getSocketHostManager(client.getHost()) ;
		socketHostMgr.successOnInitialized(proxy);		
	}

	// ========== Getter and Setter ==========
	/**
	 * ClientTransfer是否可用.
	 * @return boolean
	 */
	protected boolean isValid() {
		// Reads only the status field; start never changes it, so this depends on setStatus being
		// called with STATUS_STARTED.
		if(this.status == STATUS_STARTED) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Return the maxClients.
	 * 
	 * @return int
	 */
	public int getMaxClients() {
		return maxClients;
	}

	/**
	 * Return the name.
	 * 
	 * @return String
	 */
	public static String getName() {
		return name;
	}

	/**
	 * Return the isThreadDone.
	 * 
	 * @return boolean
	 */
	public boolean isThreadDone() {
		return isThreadDone;
	}

	/**
	 * Set the isThreadDone.
	 * 
	 * @param isThreadDone
	 *            The isThreadDone to set
	 */
	public void setThreadDone(boolean isThreadDone) {
		this.isThreadDone = isThreadDone;
	}

	/**
	 * Return the status.
	 * 
	 * @return int
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Set the status.
	 * 
	 * @param status
	 *            The status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Return the agent.
	 * @return AgentBase
	 */
	public AgentBase getAgent(){
		return agent;
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.idm.interact.agent.socket.ClientTransferManagerMXBean#getActiveHosts()
	 */
	@Override
	public String[] getActiveHosts() {
		// Always returns an empty array.
		String[] strSocket = {};
		return strSocket;
	}
	
	/**
	 * @return Returns the SocketHostManager of the hostIP.
	 */
	public SocketHostManager getSocketHostManager(String hostIP) {
		// Returns null for a host that start did not register.
		return socketMgrMapByNode.get(hostIP);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer builder = new StringBuffer();
		builder.append("ClientTransferManager [agent=");
		builder.append(this.agent);
		builder.append(", status=");
		builder.append(this.status);
		builder.append(", socketMgrMapByNode=");
		builder.append(this.socketMgrMapByNode);
		builder.append("]");
		return builder.toString();
	}


	/* (non-Javadoc)
	 * @see com.calbedor.idm.interact.agent.socket.ClientTransferManagerMXBean#getIdleSize()
	 */
	@Override
	public int getIdleSize() {
		// Sums each manager's getIdleSize as an int; the sum can overflow with very large per-host
		// counts.
		int nResult = 0 ;
		for(Iterator iter = this.socketMgrMapByNode.keySet().iterator() ; iter.hasNext() ;){
			String hostIP = (String)iter.next();
			SocketHostManager socketHostMgr = this.socketMgrMapByNode.get(hostIP) ;
			nResult += socketHostMgr.getIdleSize();
		}
		return nResult ;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.interact.agent.socket.ClientTransferManagerMXBean#getActiveSize()
	 */
	@Override
	public int getActiveSize() {
		int nResult = 0 ;
		for(Iterator iter = this.socketMgrMapByNode.keySet().iterator() ; iter.hasNext() ;){
			String hostIP = (String)iter.next();
			SocketHostManager socketHostMgr = this.socketMgrMapByNode.get(hostIP) ;
			nResult += socketHostMgr.getActiveSize();
		}
		return nResult ;
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.idm.interact.agent.socket.ClientTransferManagerMXBean#getErrorSize()
	 */
	@Override
	public int getErrorSize() {
		int nResult = 0 ;
		for(Iterator iter = this.socketMgrMapByNode.keySet().iterator() ; iter.hasNext() ;){
			String hostIP = (String)iter.next();
			SocketHostManager socketHostMgr = this.socketMgrMapByNode.get(hostIP) ;
			nResult += socketHostMgr.getErrorSize();
		}
		return nResult ;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.interact.agent.socket.ClientTransferManagerMXBean#getClientSize()
	 */
	@Override
	public int getClientSize() {
		int nResult = 0 ;
		for(Iterator iter = this.socketMgrMapByNode.keySet().iterator() ; iter.hasNext() ;){
			String hostIP = (String)iter.next();
			SocketHostManager socketHostMgr = this.socketMgrMapByNode.get(hostIP) ;
			nResult += socketHostMgr.getClientSize();
		}
		return nResult ;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.interact.agent.socket.ClientTransferManagerMXBean#getUsedCount()
	 */
	@Override
	public int getUsedCount() {
		int nResult = 0 ;
		for(Iterator iter = this.socketMgrMapByNode.keySet().iterator() ; iter.hasNext() ;){
			String hostIP = (String)iter.next();
			SocketHostManager socketHostMgr = this.socketMgrMapByNode.get(hostIP) ;
			nResult += socketHostMgr.getUsedCount();
		}
		return nResult ;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.interact.agent.socket.ClientTransferManagerMXBean#getFailedCount()
	 */
	@Override
	public int getFailedCount() {
		int nResult = 0 ;
		for(Iterator iter = this.socketMgrMapByNode.keySet().iterator() ; iter.hasNext() ;){
			String hostIP = (String)iter.next();
			SocketHostManager socketHostMgr = this.socketMgrMapByNode.get(hostIP) ;
			nResult += socketHostMgr.getFailedCount();
		}
		return nResult ;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.interact.agent.socket.ClientTransferManagerMXBean#getProxies()
	 */
	@Override
	public String[] getProxies() {
		// Always returns an empty array.
		return new String[0];
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.interact.agent.socket.ClientTransferManagerMXBean#getWaitedCount()
	 */
	@Override
	public int getWaitedCount() {
		int nResult = 0 ;
		for(Iterator iter = this.socketMgrMapByNode.keySet().iterator() ; iter.hasNext() ;){
			String hostIP = (String)iter.next();
			SocketHostManager socketHostMgr = this.socketMgrMapByNode.get(hostIP) ;
			nResult += socketHostMgr.getWaitedCount();
		}
		return nResult ;
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.idm.interact.agent.socket.ClientTransferManagerMXBean#getWaitTime()
	 */
	@Override
	public int getWaitTime() {
		return this.waitTimeMs;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.interact.agent.socket.ClientTransferManagerMXBean#setWaitTime(int)
	 */
	@Override
	public void setWaitTime(int waitTime) {
		this.waitTimeMs = waitTime;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.interact.agent.socket.ClientTransferManagerMXBean#getMaxRetry()
	 */
	@Override
	public int getMaxRetry() {
		return this.maxRetry;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.interact.agent.socket.ClientTransferManagerMXBean#setMaxRetry(int)
	 */
	@Override
	public void setMaxRetry(int maxRetry) {
		// The field is updated first, then each manager is asked to rebuild its waited-count
		// array, passing this manager to it.
		this.maxRetry = maxRetry;
		for(Iterator iter = this.socketMgrMapByNode.keySet().iterator() ; iter.hasNext() ;){
			String hostIP = (String)iter.next();
			SocketHostManager socketHostMgr = this.socketMgrMapByNode.get(hostIP) ;
			socketHostMgr.reInitWaitedCountArray(this) ;
		}
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.interact.agent.socket.ClientTransferManagerMXBean#getCurrActivities()
	 */
	@Override
	public String getCurrActivities() {
		return this.currentSocketsStatus();
	}
	
	/**
	 * 生成所有HOST的客户端
	 * @return
	 */
	public IClientTransfer[] createAllClientTransfers() {
		// Slots are laid out host by host: with 25 clients and 2 host IPs there are 50 slots, and
		// host 1 client 3 sits at 1 * 25 + 3 = 28. All hosts use the agent's single port.
		IClientTransfer[] clients = 
			new IClientTransfer[
				this.agent.getMaxClients() * this.agent.getHostIPs().length	
				] ; 
		for(int j = 0 ; j < this.agent.getHostIPs().length ; j++){
			for (int i = 0; i < this.agent.getMaxClients(); i++) {
				clients[j * this.agent.getMaxClients() + i] = 
					this.createNewClientTransfer(
							this.agent.getHostIPs()[j], this.agent.getPort(),
							this.agent.getAgentName(),
							this.agent.getServerInfo(),
							this.agent.getProperties()
							);
			}
		}
		return clients;
	}
	
	/**
	 * 生成某节点的全部客户端
	 * @param nodeKeyOrHostIP
	 * @return
	 */
	public IClientTransfer[] createClientTransfers(String nodeKeyOrHostIP) {
		// Returns null when the key matches no host IP, not an empty array.
		SocketAddr socketAddr = this.findSocketAddr(nodeKeyOrHostIP);
		if(socketAddr==null){
			return null;
		}

		IClientTransfer[] clients = 
			new IClientTransfer[this.agent.getMaxClients()] ; 
		// Creates getMaxClients clients, all for the one matched host and port.
		for (int i = 0; i < this.agent.getMaxClients(); i++) {
			clients[i] = this.createNewClientTransfer(
					socketAddr.getHost(), socketAddr.getPort()
					, this.agent.getAgentName(),
					this.agent.getServerInfo(),
					this.agent.getProperties()
					);
		}
		return clients;
	}
	
	/**
	 * 查找地址
	 * @param nodeKeyOrHostIP
	 * @return
	 */
	public SocketAddr findSocketAddr(String nodeKeyOrHostIP){
		if(StringHelper.isEmpty(nodeKeyOrHostIP)){
			return null ;
		}
		
		int i = 0;
		// The first host in getHostIPs order that equals the key or ends with it wins, so a short
		// key that ends several hosts resolves to the earliest one.
		for ( ; i <this.agent.getHostIPs().length; i++) {
			if(this.agent.getHostIPs()[i].equals(nodeKeyOrHostIP) 
					|| this.agent.getHostIPs()[i].endsWith(nodeKeyOrHostIP)) {
				break;
			}
		}
		
		if(i==this.agent.getHostIPs().length) {
			// 没找到
			return null ;
		} 
		if(LOG.isDebugEnabled()){
			LOG.debug("create new socket address by hostIp["+this.agent.getHostIPs()[i]+"], port["+this.agent.getPort()+"]");
		}

		// The port always comes from the agent, never from a per-host value, and a new SocketAddr
		// is built on every call.
		return new SocketAddr(this.agent.getHostIPs()[i], this.agent.getPort()) ;
	}
	
	/**
	 * @param host
	 * @param port
	 * @param agentName
	 * @param serverInfo
	 * @param props
	 */
	protected IClientTransfer createNewClientTransfer(String host,
			int port, String agentName, String serverInfo,
			Properties props) {
		// The agent's isHTTPSocket flag picks HTTPClientTransfer or ClientTransferV2; being
		// protected, a subclass can override this choice.
		if(agent.isHTTPSocket()){
			return new HTTPClientTransfer(host,port,agentName,serverInfo,props);
		}else{
			return new ClientTransferV2(host,port,agentName,serverInfo,props);
		}
	}
}
