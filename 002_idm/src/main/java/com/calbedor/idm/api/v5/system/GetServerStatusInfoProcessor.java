/*
 * Builds a ServerStatus snapshot for a named collaborating application and returns it under the
 * property "status". The request is rejected first if the app name is empty, the app is unknown or
 * the server is not running. Only then are runtime settings, cluster and session counts, socket
 * details and same-domain SSO settings copied from the server context. Two statistic queries for
 * the current day then supply visited and logged-in user counts, the peak of concurrent users and
 * an hourly online average.
 */
package com.calbedor.idm.api.v5.system;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.access.ldap.LdapAccessor;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.ServerStatus;
import com.calbedor.idm.data.bo.StatisticRule;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.service.UIService;
import com.calbedor.idm.model.statistic.IStatisticServer;
import com.calbedor.idm.model.statistic.ResultTable;
import com.calbedor.idm.model.statistic.StatisticUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GetServerStatusInfoProcessor implements IAPIProcessor{
	private IDSContext idsCtx;
	private static final Logger LOG=Logger.getLogger(GetServerStatusInfoProcessor.class);
	/**
	 * getServiceName returns this whole comma-separated string rather than a single name.
	 */
	private static final String NAME="qServerBasicInfos,qSysStatus,qServerStatus";
	public GetServerStatusInfoProcessor(IDSContext idsCtx){
		this.idsCtx=idsCtx;
	}
	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException{
		// Checks run in order: an empty name fails with -6, an unknown app with -14 and a stopped
		// server with -7. Nothing is written to the response until all three pass.
		String appName=apiRequest.getCoAppName();
		//获取CoApp信息
		if(StringHelper.isEmpty(appName)){
			LOG.info("get appName from apiRequest is empty");
			throw new IdMException(-6,"协作应用名为空");
		}
		CoApp coApp=idsCtx.getCoAppManager().findCoAppByName(appName);
		if(coApp==null){
			LOG.info("find coApp by coAppName ["+appName+"] is not exist!");
			throw new IdMException(-14,"协作应用:coAppName ["+appName+" ]不存在");
		}
		
		//获取当前服务器的配置信息
		ServerStatus serverStatus=new ServerStatus();
		
		boolean isRunning=idsCtx.getServer().isRunning();
		
		if(!isRunning){
			LOG.error("server is not running!");
			throw new IdMException(-7,"SSO Server is not running");
		}
		
		// isRunning is always true here because the false case threw above.
		serverStatus.setRunning(isRunning);
		serverStatus.setNodeKey(idsCtx.getNodeKey());
		// The reported charset is fixed to utf-8, not read from configuration.
		String idmServerPacketCharset="utf-8";
		serverStatus.setIdmServerCharset(idmServerPacketCharset);
		serverStatus.setSsoUrl(idsCtx.getSSOUrl());
		String versionInfo=idsCtx.getServer().getReleaseDateAsString();
		serverStatus.setVersion(versionInfo);
		
		UIService sysService=idsCtx.getUIService();
		LdapAccessor ldapAccessor=idsCtx.getLdapAccessor();
		IStatisticServer statisticServer=idsCtx.getStatisticServer();
		IdentityServer idmServer=idsCtx.getServer();
		// 同域SSO相关配置信息
		serverStatus.setSupportSameDomainSSO(idmServer.supportSameDomainSSO());// 是否支持同域
		serverStatus.setsDCommonCookieDomain(idmServer.getSDCommonCookieDomain());// 公共Cookie域
		serverStatus.setsDCommonCookiePath(idmServer.getSDCommonCookiePath());// 公共Cookie路径
		// Unlike the neighbouring settings, this flag comes from the requested app, not from the
		// server.
		serverStatus.setAppIsSupportSDSSO(coApp.isSupportSDSSO());
		serverStatus.setsDIDSCookiePath(idmServer.getSDIDSCookiePath());// 私密路径配置

		//<1>.协作应用接入管理
		//1.1集群模式
		serverStatus.setClusterMode(idmServer.getClusterMode());
		//1.2协作应用总数
		serverStatus.setTotalCoApps(String.valueOf(sysService.totalCoApps()));
		//1.3已连接的协作应用
		serverStatus.setConnectedCoApps(String.valueOf(idmServer.getTotalClients()));
		//1.4当前登录数
		serverStatus.setLoginCount(String.valueOf(sysService.totalGlobalSessions()));
		//1.5游客登录数
		serverStatus.setGuestCount(String.valueOf(sysService.totalGuestSessions()));
		
		//<2>.服务器链接
		//2.1监听端口号
		serverStatus.setSocketPort(String.valueOf(idmServer.getSocketPort()));
		//2.3监听类型 NIO/BIO
		serverStatus.setSocketType(idmServer.getSocketType());

		// 目录数据--用户数据--用户库类型（LDAP  RDBMS）
		serverStatus.setUserMemaryType(ldapAccessor == null ? "RDBMS" : "LDAP");

		//使用TRSIDS-内置统计功能展现数据
		StatisticRule rule = StatisticUtil.createStatisticRule("currentDay,", "TRSIDS,", "visitedUser,loginedUser,maxOnlineUsers,");
		// Queries today's TRSIDS statistics for three indicators. The columns are read below by
		// position 0, 1 and 2, so the indicator order in this rule must stay in step with those
		// indexes.
		ResultTable table =statisticServer.statistic(rule);
		
		Integer[] indexValue = table.getIndexes(); 
		// These defaults of "0" stand when the table has no rows. Otherwise only the first indexed
		// row is read.
		String dayVisitedUsers="0";
		String dayLoginedUsers="0";
		String maxOnlineUsersAndTime="0";
		if (indexValue.length > 0) {
			dayVisitedUsers = table.getCellDisplayValue(indexValue[0], 0);
			dayLoginedUsers = table.getCellDisplayValue(indexValue[0], 1);
			maxOnlineUsersAndTime = table.getCellDisplayValue(indexValue[0], 2);//同时在线峰值，形如"人数 [时间]"
		}
	
		//当日访问-获取:访问次数			
		if(!StringHelper.isEmpty(dayVisitedUsers))
				serverStatus.setDayVisitedUsers(StringHelper.parseInt(dayVisitedUsers));
				
		//当日访问-获取:登陆记录	
		if(!StringHelper.isEmpty(dayLoginedUsers))
			serverStatus.setDayLoginedUsers(StringHelper.parseInt(dayLoginedUsers));
		
		//当日访问-获取:最大同时在线人数	
		String[] maxOnlineUsersOrTime=StringHelper.split(maxOnlineUsersAndTime, " [");
		// The peak cell holds "count [time]", and splitting on " [" leaves the count first, so
		// "120 [...]" gives "120". A value with no bracket is kept whole.
		String maxOnlineUsers="0";
		if (maxOnlineUsersOrTime.length > 0) {
			maxOnlineUsers=maxOnlineUsersOrTime[0];
		}
		// Empty strings are skipped, so the matching ServerStatus field keeps its default value.
		if(!StringHelper.isEmpty(maxOnlineUsers))
			serverStatus.setMaxOnlineUsers(StringHelper.parseInt(maxOnlineUsers));
				
		//实时用户（平均每小时用户数（近1天内））
		StatisticRule averageOnlineRule = StatisticUtil.createStatisticRule("currentDay,", "TRSIDS,", "hourilyOnlineUser,");
		// Second query: today's hourly online-user figures, summed over every row and every header
		// column.
		ResultTable averageOnlineTable =statisticServer.statistic(averageOnlineRule);
		
		Integer[] averageOnlineIndexValue = averageOnlineTable.getIndexes();
		List headers = averageOnlineTable.getHeaders();
    	int size = headers.size();
    	int averageOnlineUsers = 0;
    	int OnlineUsers=0;
		for (int i = 0; i < averageOnlineTable.getRowSize(); i++) {			
			for (int j = 0; j < size; j++) {		
				// Cells are looked up through the index array at position i, while the loop bound
				// comes from getRowSize.
				OnlineUsers+=StringHelper.parseInt(averageOnlineTable.getCellDisplayValue(averageOnlineIndexValue[i],j));
				LOG.debug("average Online Users,Hourily:"+j+",average Number"+averageOnlineTable.getCellDisplayValue(averageOnlineIndexValue[i],j));
			}
		}		
		// The sum is always divided by 24 with integer division, whatever the row or column count,
		// so a total of 250 gives 10.
		averageOnlineUsers=OnlineUsers/(24);
		LOG.debug("OnlineUsers:"+OnlineUsers+",averageOnlineUsers:"+averageOnlineUsers+",averageOnlineTable.getRowSize:"+averageOnlineTable.getRowSize()+",size:"+size);
		serverStatus.setAverageOnlineUsers(averageOnlineUsers);
		
		//返回结果
		Map<String,Object> properties=new HashMap<String,Object>();
		properties.put("status", serverStatus);
		// Success is reported as code 0, with the snapshot as the only property.
		apiResponse.setCode(0);
		apiResponse.setProperties(properties);
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

}
