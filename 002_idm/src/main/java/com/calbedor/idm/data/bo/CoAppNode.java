/*
 * Describes one deployed node of a collaborating application: the node's addresses, details of its
 * agent host, connect and disconnect times, login, logout and SSO settings, and session prefix and
 * suffix. Nearly all members just store and return values. Two methods compare the node against
 * its CoApp: useCoAppNotifyUrl tests whether the node's notify URL is the application's root URL,
 * and isShortConnected picks the connection style from the application's platform and type and
 * from the node's agent transfer mode.
 */
package com.calbedor.idm.data.bo;

import com.calbedor.idm.util.StringHelper;

public class CoAppNode {

	/**
	 * 主键
	 */
	private int id;
	
	/**
	 * 协作应用的主键
	 */
	private int coAppId;
	
	/**
	 * 协作应用的名称
	 */
	private String coAppName;
	
	/**
	 * Node address; it is one of the five fields that toString prints.
	 */
	private String ipAddress;

	/**
	 * 外网连接地址
	 */
	private String notifyUrl;
	
	private String creator;
	
	/**
	 * Creation and update times are plain longs; this class does no conversion or checking on
	 * them.
	 */
	private long createdTime;
	
	private long updatedTime; 

	/**
	 * 应用服务器系统名称 版本号
	 */
	private String agentAppServer;
	
	/**
	 * 操作系统 版本号
	 */
	private String agentOS;
	
	/**
	 * 操作系统用户
	 */
	private String agentOSUser;
	
	/**
	 * Agent安装目录
	 */
	private String agentWorkDir;
	
	
	/**
	 * Agent版本号
	 */
	private String agentVersion;
	
	/**
	 * SVN版本号
	 */
	private int agentSVNRevision;
	
	/**
	 * 部署地点
	 */
	private String agentLocation;
	
	/**
	 * 应用服务器技术平台 PHP,LINUX,WINDOW
	 */
	private String agentTechPlat;

	/**
	 * 最近一次连接时间
	 */
	private long lastConnectTime;
	/**
	 * 最近一次断开时间
	 */
	private long lastDisconnectTime;
	
	/**
	 * 退出时传递到要退出应用的Url
	 */
	private String logoutUri;
	
	/**
	 * 是否支持访客登录
	 */
	private boolean allowGuest;
	
	/**
	 * 在云集登录页面带出的登录URI
	 */
	private String loginActionUri;
	
	/**
	 * 登录成功跳转地址
	 */
	private String loginOKUrl;
	
	/**
	 * 登录失败跳转地址
	 */
	private String loginFailUrl;
	
	/**
	 * 支持协作应用的Actor class
	 */
	private String coAppActorClassName;
	
	/**
	 * 远程登录判断Url
	 */
	private String ssoUrl;
	
	/**
	 * CAS远程登录开关 oauth  远程验证是用的oauth token   defaultToken 远程登录验证的 string token
	 */	
	private String ssoSwitch;
	


	
	/**
	 * Starts as true, while every other boolean flag here starts as false.
	 */
	private boolean useSso = true;
	
	/**
	 * 是否回传用户信息到协作应用页面，如接入系统为手机客户端，必须有此数据才能登录
	 */
	private boolean allowPostBackToCoApp;
	
	/**
	 * 协作应用页面登录用户文本框名称，如，mobile中为(xusername)
	 */
	private String coAppLoginPageUserNameField;
	
	/**
	 * 协作应用页面登录密码文本框名称，如，mobile中为(xpassword)
	 */
	private String coAppLoginPagePasswordField;
	
	
	
	/**
	 * isShortConnected compares this value case-sensitively with "http" after the platform checks
	 * have not already decided the result.
	 */
	private String agentTransferMode;
	
	/**
	 * The session prefix and suffix are only stored and returned here; nothing in this class
	 * combines them.
	 */
	private String sessPrefix;
	private String sessSuffix;


   /**

     * 获取 sessPrefix

     */
	public String getSessPrefix() {
		return sessPrefix;
	}

   /**

     * 设置 sessPrefix

     */
	public void setSessPrefix(String sessPrefix) {
		this.sessPrefix = sessPrefix;
	}

   /**

     * 获取 sessSuffix

     */
	public String getSessSuffix() {
		return sessSuffix;
	}

   /**

     * 设置 sessSuffix

     */
	public void setSessSuffix(String sessSuffix) {
		this.sessSuffix = sessSuffix;
	}	

	public String getAgentTransferMode() {
		return agentTransferMode;
	}

	public void setAgentTransferMode(String agentTransferMode) {
		this.agentTransferMode = agentTransferMode;
	}

	public String getCoAppLoginPageUserNameField() {
		return coAppLoginPageUserNameField;
	}

	public void setCoAppLoginPageUserNameField(String coAppLoginPageUserNameField) {
		this.coAppLoginPageUserNameField = coAppLoginPageUserNameField;
	}

	public String getCoAppLoginPagePasswordField() {
		return coAppLoginPagePasswordField;
	}

	public void setCoAppLoginPagePasswordField(String coAppLoginPagePasswordField) {
		this.coAppLoginPagePasswordField = coAppLoginPagePasswordField;
	}

	public boolean isAllowPostBackToCoApp() {
		return allowPostBackToCoApp;
	}

	public void setAllowPostBackToCoApp(boolean allowPostBackToCoApp) {
		this.allowPostBackToCoApp = allowPostBackToCoApp;
	}

	/**
	 * Connect and disconnect times are set independently, so nothing here keeps them in order.
	 */
	public long getLastConnectTime() {
		return lastConnectTime;
	}

	public void setLastConnectTime(long lastConnectTime) {
		this.lastConnectTime = lastConnectTime;
	}

	public long getLastDisconnectTime() {
		return lastDisconnectTime;
	}

	public void setLastDisconnectTime(long lastDisconnectTime) {
		this.lastDisconnectTime = lastDisconnectTime;
	}

	public String getCoAppActorClassName() {
		return coAppActorClassName;
	}

	public void setCoAppActorClassName(String coAppActorClassName) {
		this.coAppActorClassName = coAppActorClassName;
	}

	public boolean isUseSso() {
		return useSso;
	}

	public void setUseSso(boolean useSso) {
		this.useSso = useSso;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCoAppId() {
		return coAppId;
	}

	public void setCoAppId(int coAppId) {
		this.coAppId = coAppId;
	}

	public String getCoAppName() {
		return coAppName;
	}

	public void setCoAppName(String coAppName) {
		this.coAppName = coAppName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getNotifyUrl() {
		return notifyUrl;
	}

	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(long updatedTime) {
		this.updatedTime = updatedTime;
	}

	public String getAgentAppServer() {
		return agentAppServer;
	}

	public void setAgentAppServer(String agentAppServer) {
		this.agentAppServer = agentAppServer;
	}

	public String getAgentOS() {
		return agentOS;
	}

	public void setAgentOS(String agentOS) {
		this.agentOS = agentOS;
	}

	public String getAgentOSUser() {
		return agentOSUser;
	}

	public void setAgentOSUser(String agentOSUser) {
		this.agentOSUser = agentOSUser;
	}

	public String getAgentWorkDir() {
		return agentWorkDir;
	}

	public void setAgentWorkDir(String agentWorkDir) {
		this.agentWorkDir = agentWorkDir;
	}

	public String getAgentVersion() {
		return agentVersion;
	}

	public void setAgentVersion(String agentVersion) {
		this.agentVersion = agentVersion;
	}

	public int getAgentSVNRevision() {
		return agentSVNRevision;
	}

	public void setAgentSVNRevision(int agentSVNRevision) {
		this.agentSVNRevision = agentSVNRevision;
	}

	public String getAgentLocation() {
		return agentLocation;
	}

	public void setAgentLocation(String agentLocation) {
		this.agentLocation = agentLocation;
	}

	public String getAgentTechPlat() {
		return agentTechPlat;
	}

	public void setAgentTechPlat(String agentTechPlat) {
		this.agentTechPlat = agentTechPlat;
	}


	public String getLogoutUri() {
		return logoutUri;
	}

	public void setLogoutUri(String logoutUri) {
		this.logoutUri = logoutUri;
	}

	public String getLoginActionUri() {
		return loginActionUri;
	}

	public void setLoginActionUri(String loginActionUri) {
		this.loginActionUri = loginActionUri;
	}

	public String getSsoUrl() {
		return ssoUrl;
	}

	public void setSsoUrl(String ssoUrl) {
		this.ssoUrl = ssoUrl;
	}

	public String getSsoSwitch() {
		return ssoSwitch;
	}

	public void setSsoSwitch(String ssoSwitch) {
		this.ssoSwitch = ssoSwitch;
	}

	public boolean isAllowGuest() {
		return allowGuest;
	}

	public void setAllowGuest(boolean allowGuest) {
		this.allowGuest = allowGuest;
	}

	public String getLoginOKUrl() {
		return loginOKUrl;
	}

	public void setLoginOKUrl(String loginOKUrl) {
		this.loginOKUrl = loginOKUrl;
	}

	public String getLoginFailUrl() {
		return loginFailUrl;
	}

	public void setLoginFailUrl(String loginFailUrl) {
		this.loginFailUrl = loginFailUrl;
	}

	/**
	 * Prints only id, coAppId, coAppName, ipAddress and notifyUrl; the agent, login and SSO
	 * settings are omitted.
	 */
	@Override
	public String toString() {
		return new StringBuilder("CoAppNode [id=").append(id)
				.append(", coAppId=").append(coAppId)
				.append(", coAppName=").append(coAppName)
				.append(", ipAddress=").append(ipAddress)
				.append(", notifyUrl=").append(notifyUrl)
				.append("]").toString();
	}
	
	/**
	 * True only when notifyUrl is non-empty and equals coApp.getRootUrl() exactly, with case and a
	 * trailing slash counting. A null coApp or an empty notifyUrl gives false.
	 */
	public boolean useCoAppNotifyUrl(CoApp coApp){
		if(coApp==null)
			return false;
		if(!StringHelper.isEmpty(this.notifyUrl)&&this.notifyUrl.equals(coApp.getRootUrl())){
			return true;
		}
		return false;
	}
	
	/**
	 * Checks in order: a PHP platform (any case) whose type is not COAPP_TYPE_SIMPLE_P3P, or a
	 * PERL platform, returns the application's own isShortConnected flag. Otherwise the node is
	 * short-connected only when its transfer mode is "http"; for example, a simple P3P PHP
	 * application on an "http" node gives true, and on any other mode gives false. coApp must not
	 * be null, because its methods are called without a check.
	 */
	public boolean isShortConnected(CoApp coApp){
		if("PHP".equalsIgnoreCase(coApp.getTechPlatform())&&!CoApp.COAPP_TYPE_SIMPLE_P3P.equals(coApp.getCoAppType()))
			return coApp.isShortConnected();
		if("PERL".equalsIgnoreCase(coApp.getTechPlatform()))
			return coApp.isShortConnected();
		if("http".equals(this.getAgentTransferMode()))
			return true;
		return false;
	}
	
}
