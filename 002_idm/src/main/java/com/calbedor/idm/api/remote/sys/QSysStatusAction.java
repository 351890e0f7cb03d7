/*
 * Collects a snapshot of server state into a ServerStatus and returns it as a single ServerStatus
 * XML element. doService reads counts from the UI service and the server, and picks LDAP or RDBMS
 * storage depending on whether an LDAP accessor exists. It then runs two statistic rules for the
 * current day. The first gives visited, logged-in and peak online users; the second gives hourly
 * online users, which are averaged over 24 hours. The two createSysStatusResponse overloads first
 * build the document and then fill the element from the status getters.
 */
package com.calbedor.idm.api.remote.sys;

import com.calbedor.idm.api.remote.ActionResponseHelper;
import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.access.ldap.LdapAccessor;
import com.calbedor.idm.data.bo.ServerStatus;
import com.calbedor.idm.data.bo.StatisticRule;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.service.UIService;
import com.calbedor.idm.model.statistic.IStatisticServer;
import com.calbedor.idm.model.statistic.ResultTable;
import com.calbedor.idm.model.statistic.StatisticUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 查询系统状态 -- 方法 qSysStatus
 */

public class QSysStatusAction extends GenericAction {
	private static final Logger logger = Logger.getLogger(QSysStatusAction.class);
	//服务类型名
	private static final String SERVICE_NAME = "qSysStatus";
	//服务版本号
	private static final String SERVICE_VERSION = "1.0";
	//服务数据Schema
	private static final String SERVICE_SCHEMA = "";
	
	public String doService(HttpServletRequest request) throws IdMException {
		if(logger.isDebugEnabled()) {
			logger.debug("manager query server status information.");
		}
		UIService sysService = idmServer.getModelService().getUIService();
		LdapAccessor ldapAccessor = idmServer.getModelService().getLdapAccessor();
		
		   /*访问者数量统计*/
		IStatisticServer statisticServer = idmServer.getModelService().getStatisticServer();

		ServerStatus serverStatus = new ServerStatus();
		/*1 获取应用环境：是否为集群模式*/
		 serverStatus.setClusterMode(idmServer.getClusterMode());

		/*1、获取总应用数;2、获取已连接应用数*/
		serverStatus.setTotalCoApps(String.valueOf(sysService.totalCoApps()));
		// The connected co-app count comes from the server's client total, while the total co-app
		// count comes from the UI service.
		serverStatus.setConnectedCoApps(String.valueOf(idmServer.getTotalClients()));
		
		/*3、获取登录会话总数*/
		 serverStatus.setLoginCount(String.valueOf(sysService.totalGlobalSessions()));
		 /*4、获取游客会话总数*/
		 serverStatus.setGuestCount(String.valueOf(sysService.totalGuestSessions()));
		 /*5、获取当前Socket端口*/
		 serverStatus.setSocketPort(String.valueOf(idmServer.getSocketPort()));
		 /*6、获取当前Socket类型*/
		 serverStatus.setSocketType(idmServer.getSocketType());
		 
		 /*7、获取用户存储方式*/
		String userMemaryType = ldapAccessor == null ? "RDBMS":"LDAP";
		serverStatus.setUserMemaryType(userMemaryType);
		
		 /*8、获取当日独立访问，登陆人数,9、获取当日最大在线人及发生时间*/
		StatisticRule rule = StatisticUtil.createStatisticRule("currentDay,", "TRSIDS,", "visitedUser,loginedUser,maxOnlineUsers,");
		ResultTable table = statisticServer.statistic(rule);
		 /*排序后的统计结果array 取第一个*/
		Integer[] indexValue = table.getIndexes(); 
			
		//访问用户数
		String dayVisitedUsers = table.getCellDisplayValue(indexValue[0], 0);
		// An empty cell leaves the matching ServerStatus field unset.
		if(!StringHelper.isEmpty(dayVisitedUsers))
			 serverStatus.setDayVisitedUsers(StringHelper.parseInt(dayVisitedUsers));
		//登录用户数
		String dayLoginedUsers = table.getCellDisplayValue(indexValue[0], 1);
		if(!StringHelper.isEmpty(dayLoginedUsers))
			serverStatus.setDayLoginedUsers(StringHelper.parseInt(dayLoginedUsers));
		//在线用户数
		String maxOnlineUsersAndTime = table.getCellDisplayValue(indexValue[0], 2);
		// The peak cell holds a count followed by " [" and a time. Splitting on " [" and keeping
		// the first part turns "37 [time]" into 37.
		String[] maxOnlineUsersOrTime = StringHelper.split(maxOnlineUsersAndTime, " [");
		String maxOnlineUsers = maxOnlineUsersOrTime[0];
		if(!StringHelper.isEmpty(maxOnlineUsers))
			serverStatus.setMaxOnlineUsers(StringHelper.parseInt(maxOnlineUsers));
			/*按照分时段，统计当天平均在线人数*/
		StatisticRule averageOnlineRule = StatisticUtil.createStatisticRule("currentDay,", "TRSIDS,", "hourilyOnlineUser,");
		ResultTable averageOnlineTable = statisticServer.statistic(averageOnlineRule);
		Integer[] averageOnlineIndexValue = averageOnlineTable.getIndexes();
	
		//循环叠加分时段在线用户数
		List headers = averageOnlineTable.getHeaders();
		// The number of columns per row is taken from the header count.
		int size = headers.size();
		int OnlineUsers = 0;
		for(int rowIndex=0; rowIndex < averageOnlineTable.getRowSize(); rowIndex++) {
			for(int columnIndex =0; columnIndex < size; columnIndex++) {					
				// Every cell of every row is added to a single running total.
				OnlineUsers += StringHelper.parseInt(averageOnlineTable.getCellDisplayValue(averageOnlineIndexValue[rowIndex], columnIndex));
				logger.debug("average Online Users,Hourily:"+columnIndex+",average Number"+averageOnlineTable.getCellDisplayValue(averageOnlineIndexValue[rowIndex], columnIndex));
			}
		}
		// The total is always divided by 24 with integer division, whatever the number of hours
		// that have passed. For example, a sum of 100 gives 4.
		int averageOnlineUsers = OnlineUsers/24;
		logger.debug("OnlineUsers:"+OnlineUsers+",averageOnlineUsers:"+averageOnlineUsers+",averageOnlineTable.getRowSize:"+averageOnlineTable.getRowSize()+",size:"+size);
		serverStatus.setAverageOnlineUsers(averageOnlineUsers);
		//产生XML返回信息XML
		return this.getResponseXML(createSysStatusResponse(serverStatus).getRootElement());	
	}
	@Override
	protected String getSequenceId() {
		return "";
	}
	@Override
	protected String getServiceSchema() {
		return SERVICE_SCHEMA;
	}
	@Override
	public String getServiceType() {
		return SERVICE_NAME;
	}
	@Override
	protected String getServiceVersion() {
		return SERVICE_VERSION;
	}
	
	/**
	 * 获取“serverStatus[...]”XML对象
	 * @param serverStatus
	 * @return
	 * @throws IdMException
	 */
	private Document createSysStatusResponse(ServerStatus serverStatus) throws IdMException{
		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("response");
		rootElement.addAttribute("type", "entry");
		
		// The overload adds the ServerStatus child under the root element.
		createSysStatusResponse(rootElement, serverStatus);
		return document;
	}
	/**
	 * 获取 "统计某Server用户登陆情况“XML对象
	 * @param rootElement
	 * @param serverStatus
	 * @throws IdMException
	 */
	private void createSysStatusResponse(Element rootElement, ServerStatus serverStatus) throws IdMException{
		Element serverStatusElement = rootElement.addElement("ServerStatus");
		ActionResponseHelper.buildXMLData("clusterMode", serverStatus.getClusterMode(),serverStatusElement);
		ActionResponseHelper.buildXMLData("totalCoApps", serverStatus.getTotalCoApps(),serverStatusElement);
		ActionResponseHelper.buildXMLData("connectedCoApps", serverStatus.getConnectedCoApps(),serverStatusElement);
		ActionResponseHelper.buildXMLData("loginCount", serverStatus.getLoginCount(),serverStatusElement);
		ActionResponseHelper.buildXMLData("guestCount", serverStatus.getGuestCount(),serverStatusElement);
		ActionResponseHelper.buildXMLData("socketPort", serverStatus.getSocketPort(),serverStatusElement);
		ActionResponseHelper.buildXMLData("socketType", serverStatus.getSocketType(),serverStatusElement);
		ActionResponseHelper.buildXMLData("userMemaryType", serverStatus.getUserMemaryType(),serverStatusElement);
		// The int counts are converted with String.valueOf, so unset fields are written as their
		// numeric value.
		ActionResponseHelper.buildXMLData("dayVisitedUsers", String.valueOf(serverStatus.getDayVisitedUsers()),serverStatusElement);
		ActionResponseHelper.buildXMLData("dayLoginedUsers", String.valueOf(serverStatus.getDayLoginedUsers()),serverStatusElement);
		// doService sets neither maxConcurrentUsers nor averageConcurrentUsers, so these two hold
		// whatever ServerStatus starts with.
		ActionResponseHelper.buildXMLData("maxConcurrentUsers", String.valueOf(serverStatus.getMaxConcurrentUsers()),serverStatusElement);
		ActionResponseHelper.buildXMLData("averageConcurrentUsers", String.valueOf(serverStatus.getAverageConcurrentUsers()),serverStatusElement);
		ActionResponseHelper.buildXMLData("maxOnlineUsers", String.valueOf(serverStatus.getMaxOnlineUsers()),serverStatusElement);
		ActionResponseHelper.buildXMLData("averageOnlineUsers", String.valueOf(serverStatus.getAverageOnlineUsers()),serverStatusElement);
	}
}
