/*
 * Keeps a database record of this server process and its environment, and picks a master node
 * among the servers that have refreshed recently. start stores the context, loads the ServerNode
 * row whose serverAddress is the local address or creates one, and fills it through
 * buildServerNode, which also saves a ServerDetail row linked by nodeId. It then registers itself
 * with the scheduler, which calls executeJob to refresh counters and recompute masterNodeId. start
 * must run first, since every other method reads idsCtx and currentServer.
 */
package com.calbedor.idm.model.impl;

import com.calbedor.dev4.jdk16.utils.JMXUtil;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.ServerDetail;
import com.calbedor.idm.data.bo.ServerNode;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.exception.JobException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.IServerNodeManager;
import com.calbedor.idm.model.scheduler.IDSJob;
import com.calbedor.idm.security.EncryptUtil;
import com.calbedor.idm.util.EnvUtil;
import com.calbedor.idm.util.StringHelper;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import org.apache.log4j.Logger;

/**
 * ServerNode管理器
 * 负责管理服务器节点，包括Monitor、选举、提供查询等
 */
public class ServerNodeManager implements IServerNodeManager, IContextModule,
		IDSJob {

	private static final Logger LOG = Logger.getLogger(ServerNodeManager.class);
	/**
	 * Row for this process: loaded or created in start, then rewritten by every refreshServerNode
	 * call.
	 */
	private ServerNode currentServer;
	private ServerDetail currentServerDetail;
	/**
	 * Zero means no master chosen yet; only monitorMasterNode assigns it.
	 */
	private int masterNodeId = 0;
	private IDSContext idsCtx;

	@Override
	public ServerNode getCurrent() {
		return currentServer;
	}
	
	@Override
	public ServerDetail getCurrentDetail() {
		return currentServerDetail;
	}

	/**
	 * 服务器启动时，初始化数据
	 */
	@Override
	public void start(IDSContext idsCtx) throws IdMException {
		// Stored before the node is built, because createServerNode, buildServerNode and
		// refreshServerNode all read idsCtx.
		this.idsCtx = idsCtx;
		
		// The local address is the lookup key, so a restart on the same address reuses the
		// existing row and its id.
		currentServer = (ServerNode)idsCtx.getDbAccessor().findObj(
				ServerNode.class, "serverAddress", 
				idsCtx.getServer().getLocalAddress());
		if(currentServer == null){//create new server node
			createServerNode();
		}else{//update it when startup
			updateServerNode();
		}
		// Registered only after the node and its detail are stored, so the first scheduled refresh
		// works on a row that already exists.
		idsCtx.getSchedulerServer().addIDSJob(this);
	}
	
	/**
	 * 服务器启动时调用 更新当前ServerNode
	 * @throws IdMException
	 */
	private void updateServerNode() throws IdMException {
		// buildServerNode overwrites the started time and process id, so a reused row describes
		// the current run.
		buildServerNode();
		if(LOG.isDebugEnabled()){
			LOG.debug(new StringBuilder("ServerNode [")
			.append(currentServer).append("] updated successfully.").toString());
		}
	}
	
	
	/**
	 * 创建ServerNode，数据库存储从配置文件（License）中获取的信息
	 * 
	 * @throws IdMException 
	 */
	private void createServerNode() throws IdMException {
		currentServer = new ServerNode();
		// Created time is set only on this path; a reused row keeps its original value.
		currentServer.setCreatedTime(System.currentTimeMillis());
		currentServer.setServerAddress(idsCtx.getServer().getLocalAddress());
		//store other info
		buildServerNode();
		if(LOG.isDebugEnabled()){
			LOG.debug(new StringBuilder("ServerNode [")
				.append(currentServer).append("] created successfully.").toString());
		}
	}
	
	/**
	 * 刷新ServerNode
	 * @throws IdMException 
	 */
	void refreshServerNode() throws IdMException{
		currentServer.setAnonymousSessions(idsCtx.getSSOSessionManager().totalGuestSessions());
		// Logged-in sessions are all SSO sessions minus guest sessions, e.g. 120 total and 20
		// guest give 20 anonymous and 100 logged in.
		currentServer.setLoginedSessions(idsCtx.getSSOSessionManager().totalAllSSOSessions() - 
				idsCtx.getSSOSessionManager().totalGuestSessions());
		// Byte counts are turned into whole megabytes by integer division, e.g. 536870912 free
		// bytes become 512; used memory is total minus free.
		currentServer.setFreeMemory(Runtime.getRuntime().freeMemory() /(1024*1024));
		currentServer.setUsedMemory((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) /(1024*1024));
		currentServer.setRefreshedTime(System.currentTimeMillis());
		currentServer.setSocketPort(idsCtx.getGlobalConfigMgr().getLocalConfigMgr().getConfigAsInt("backPort"));
		// An id above zero means the row is already stored, so it is updated; otherwise save
		// inserts it.
		if(currentServer.getId() > 0){
			idsCtx.getDbAccessor().update(currentServer);
		}else{
			idsCtx.getDbAccessor().save(currentServer);
		}
	}
	
	/**
	 * 监控主节点机器
	 */
	void monitorMasterNode(){
		//取最近3分钟内刷新过的节点中id最大的一个作为主节点,
		//如果没有,则以当前节点作为主节点
		SearchFilter searchFilter = SearchFilter.newSearchFilter(0, 1);
		// Only nodes refreshed within 180000 ms before this node's own refresh count, e.g.
		// refreshedTime 1000000 gives a threshold of 820000.
		searchFilter.addCondition(">", "refreshedTime", 
				currentServer.getRefreshedTime()-1000*3*60);
		// Descending id order on a one-item page with id as the distinct field makes the single
		// item the highest id among recent nodes.
		searchFilter.addDescOrder("id");
		searchFilter.setDistinctField("id");
		PagedList serverNodes = idsCtx.getDbAccessor().pagedObjs(ServerNode.class, searchFilter);
		if(serverNodes != null && serverNodes.getItems() != null){
			masterNodeId = (Integer)serverNodes.getItems().get(0);
		}
		// Falls back to this node's own id while no master has been assigned.
		if(masterNodeId == 0){
			masterNodeId = currentServer.getId();
		}
		currentServer.getId();
	}

	@Override
	public PagedList pagedServerNodes(SearchFilter searchFilter) {
		return idsCtx.getDbAccessor().pagedObjs(ServerNode.class, searchFilter);
	}

	@Override
	public PagedList pagedServerDetails(SearchFilter searchFilter) {
		return idsCtx.getDbAccessor().pagedObjs(ServerDetail.class, searchFilter);
	}

	@Override
	public ServerDetail getServerDetail(int nodeId) throws IdMException {
		return (ServerDetail)idsCtx.getDbAccessor().getReadOnly(ServerDetail.class, "nodeId", nodeId);
	}

	@Override
	public ServerNode getServerNode(int id) throws IdMException {
		return (ServerNode)idsCtx.getDbAccessor().getReadOnly(ServerNode.class, "id", id);
	}
	
	private void buildServerNode() throws IdMException {
		//set port
		currentServer.setServerPort(-1);
		currentServer.setStartedTime(System.currentTimeMillis());
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		String name = runtime.getName();
		// The runtime name is read as "pid@host" and the part before '@' is parsed, e.g.
		// "4321@host1" gives 4321.
		currentServer.setProcessId(StringHelper.parseInt(runtime.getName().substring(0, name.indexOf('@'))));

		// The node is saved here before the detail is built, because the detail's nodeId comes
		// from currentServer.getId().
		refreshServerNode();
		
		//构建ServerDetail
		currentServerDetail = getServerDetail(currentServer.getId());
		if(currentServerDetail == null) {
			currentServerDetail = new ServerDetail();
		}
		currentServerDetail.setJavaPath(System.getProperty("java.home"));
		currentServerDetail.setClassPath(EnvUtil.getClasspaths());
		currentServerDetail.setJavaInfo(EnvUtil.getJavaEnvInfo());
		currentServerDetail.setPlatformInfo(EnvUtil.getOSInfo());
		currentServerDetail.setJavaVersion(EnvUtil.getJDKVersion());
		currentServerDetail.setUserName(System.getProperty("user.name"));
		currentServerDetail.setUserHome(System.getProperty("user.home"));
		currentServerDetail.setJavaCommand(JMXUtil.getJVMInputArguments());
		currentServerDetail.setLicenseCode(idsCtx.getServer().getLicenseServer().getRegUserCode());
		currentServerDetail.setMachineCode(idsCtx.getServer().getLicenseServer().getRegUserCode());
		currentServerDetail.setServerVersion(idsCtx.getServer().getReleaseDateAsString());
		currentServerDetail.setServerJarInfo(idsCtx.getServer().getWebInfPath());
		currentServerDetail.setNodeId(currentServer.getId());
		currentServerDetail.setEncAlgrithom(EncryptUtil.getIdsAlgorithmName());
		if(currentServerDetail.getId()>0){
			idsCtx.getDbAccessor().update(currentServerDetail);
		}else{
			idsCtx.getDbAccessor().save(currentServerDetail);
		}
	}

	@Override
	public String getConsoleName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void stop() {
		try {
			// Removing the job stops the periodic refresh; a scheduler failure is only logged.
			idsCtx.getSchedulerServer().deleteIDSJob(this);
		} catch (JobException e) {
			LOG.error(e.getMessage(),e);
		}
	}

	@Override
	public void executeJob() throws JobException {
		//刷新节点
		try {
			// Refresh errors are logged and swallowed so the master check below still runs.
			refreshServerNode();
		} catch (IdMException e) {
			LOG.error(e.getMessage(),e);
		}
		//监控主节点机器
		monitorMasterNode();
	}

	@Override
	public String getTriggerExp() {
		// Fires at seconds 0 and 30 of each minute, so a node stays inside the three-minute window
		// for about six runs after its last refresh.
		return "0/30 * * * * ?";
	}

	@Override
	public String getJobName() {
		return "ServerNode";
	}

	@Override
	public boolean isClusterSupported() {
		return true;
	}

	@Override
	public String getJobGroupName() {
		return "TRSIDS";
	}
}
