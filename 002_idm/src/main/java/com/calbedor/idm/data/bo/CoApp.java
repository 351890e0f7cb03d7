/*
 * Holds one collaborating application's configuration and runtime state: its identity and type,
 * login/SSO and proxy-login settings, agent connection details, message and key settings,
 * user/group synchronizer choices, audit status and validity window. Most members store and return
 * fields; a few derive values: defaults for blank synchronizer names and sync actions, the
 * platform prefix of the agent tech string, IP allow-list matching, and audit and validity checks.
 * The constructor creates the `hosts` table. `appendAgentInfo` and `removeAgentInfo` then keep it
 * keyed by agent IP, and the count and info methods read it. `getCoAppWrapper` creates one wrapper
 * around this instance on first use.
 */
package com.calbedor.idm.data.bo;

import com.calbedor.idm.common.IObject;
import com.calbedor.idm.data.bo.common.CustomizableEntity;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.coapp.CoAppWrapper;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.StringHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * @描述 ：封装的协作过的应用信息
 */
public class CoApp extends CustomizableEntity implements IObject, IUserTemplateHolder {

	/**
	 * Created on the first `getCoAppWrapper` call and reused afterwards; it wraps this same
	 * instance.
	 */
	private CoAppWrapper coAppWrapper;// 内部类操作的接口类，可通过CoApp获取。

	/**
	 * Starting value of both synchronizer fields, and what their getters return when the field is
	 * null or empty. `isUserSynchronize` and `isGroupSynchronize` compare against the literal
	 * "none", so this value must stay "none".
	 */
	private static final String SYNCHRONIZER_NAME_DEFAULT = "none";

	private static final Logger logger = Logger.getLogger(CoApp.class);

	public static final String COAPP_TECHPLAT_PHP = "PHP";

	public static final String COAPP_TECHPLAT_PERL = "PERL";

	public static final String COAPP_TECHPLAT_JAVA = "JAVA";

	public static final String COAPP_TECHPLAT_ASP = "ASP";

	public static final String COAPP_TECHPLAT_ASP_NET = "ASP.NET";

	/**
	 * 短连接
	 */
	public static final String COAPP_CONNECT_STATUS_SHORT = "短连接";

	/**
	 * 已连接
	 */
	public static final String COAPP_CONNECT_STATUS_CONNECTED = "是";

	/**
	 * 未连接
	 */
	public static final String COAPP_CONNECT_STATUS_DISCONNECTD = "否";

	/**
	 * Agent连接成功的时间写入到数据库保存时的格式化形式
	 */
	public static final String AGENT_CONNECT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss:S";

	/**
	 * 系统动作代码
	 */
	public static final int ACTIONS_REMOTE_API = 0x0001; // 远程API调用

	/**
	 * The action codes are distinct bits meant to be OR-ed into `targetActions`; remote API plus
	 * SSO is 0x0001 | 0x0004 = 5.
	 */
	public static final int ACTIONS_MGM_API = 0x0002; // 管理API调用

	public static final int ACTIONS_AUTH_SSO = 0x0004; // 单点登录和退出

	/**
	 * 消息体类型代码
	 */
	public static final int MESSAGE_TYPE_PLAIN = 0; // 明文消息

	/**
	 * Equals the default of `messageType` (1), so a new instance reports `isEncryptedMessage()` as
	 * true until `setMessageType(0)` is called.
	 */
	public static final int MESSAGE_TYPE_ENCRYPTED = 1; // 密文消息

	// 以下是目前已经支持的协作应用的类型
	public static String COAPP_TYPE_AGENT = "Agent";

	public static String COAPP_TYPE_TOKEN = "SSOAPI";

	public static String COAPP_TYPE_SIMPLE_P3P = "P3P";

	public static String COAPP_TYPE_TRS_WCM = "TRSWCM65";

	public static String COAPP_TYPE_TRS_PORTAL = "TRSPORTAL65";

	public static String COAPP_TYPE_TRS_INTRANET = "TRSINTRANET60";

	public static String COAPP_TYPE_TRS_PORTALPUB = "TRSPORTALPUB65";

	public static String COAPP_TYPE_THIRD_DISCUZ72 = "DISCUZ72";

	public static String COAPP_TYPE_THIRD_DISCUZX15 = "DISCUZX15";

	public static String COAPP_TYPE_THIRD_SUPESITE75 = "SUPESITE75";

	public static String COAPP_TYPE_THIRD_UCHOME15 = "UCHOME15";

	public static String COAPP_TYPE_PROXYLOGIN = "ProxyLogin";

	public static String COAPP_TYPE_PROXYLOGIN_DES_ENCRYPT = "ProxyLoginDesEncrypt";// DES加密

	public static String COAPP_TYPE_PROXYLOGIN_SIMPLE = "ProxyLoginSimple";// 不加密

	public static String COAPP_TYPE_EMAIL_QUARK = "QuarkEmail";//夸克网络邮箱

	// 以下是ProxyLogin类型的登录提交方式
	public static String COAPP_LOGIN_SUBMIT_TYPE_GET = "GET";

	/**
	 * Values for `coAppLoginSubmitType`; this class stores the chosen value without checking it
	 * against these two.
	 */
	public static String COAPP_LOGIN_SUBMIT_TYPE_POST = "POST";

	/**
	 * Compared case-insensitively in `passedAudit`; only "audited", or an empty status, counts as
	 * passed.
	 */
	public static String COAPP_STATUS_PENDING = "pending";

	public static String COAPP_STATUS_AUDITED = "audited";

	public static String COAPP_STATUS_REFUSE = "refuse";

	/**
	 * Values for `proxyAppLoginTriggerPattern`; this class stores the field as given and does not
	 * interpret it.
	 */
	public static String PROXYAPP_LOGIN_TRIGGER_PATTERN_HAND = "HandTriggerProxyAppLogin";

	public static String PROXYAPP_LOGIN_TRIGGER_PATTERN_AUTO = "AutoTriggerProxyAppLogin";

	// 下面为协作应用支持的协议的常量
	public static String COAPP_TYPE_SAML = "SAML";

	// 联合认证: 另一个IDS, 及使用OAuth2接入的第三方客户端
	public static String COAPP_TYPE_FEDERATED_IDS = "FederatedIDS";

	public static String COAPP_TYPE_FEDERATED_THIRD_CLIENT = "FederatedThirdClient";

	// 永久有效的应用的失效时间
	public static final long COAPP_FOREVER_MAX_VALUE = Long.MAX_VALUE;

	// 以下是应用的配置文件，扩展的属性统一使用key-value键值对保存
	public static String COAPP_CONFIG_ALLOW_ANONYMOUS = "allow.anonymous";// 允许匿名访问

	/**
	 * These keys are not read anywhere in this class; `extProps` is stored and returned as is.
	 */
	public static String COAPP_CONFIG_ACTOR_CLASS = "coAppActor.className";// 指定需要访问的ACTOR接口;

	public static String COAPP_CONFIG_LOGOUT_URI = "logout.uri";// 用户退出配置

	public static String COAPP_CONFIG_LOGINACTION_URI = "loginAction.uri";// 用于集中登陆的认证地址，即Form的Action提交地址

	public static String COAPP_CONFIG_AFTERLOGINOK_GOTOURL = "afterLoginOk.gotoUrl";// 登录成功后跳转地址

	public static String COAPP_CONFIG_AFTERLOGINFAIL_GOTOURL = "afterLoginFail.gotoUrl";// 登陆失败后跳转地址

	// 用于判断应用的生效时间的区间取值
	public static String COAPP_VALIDTIME_FORERVER = "foreverValid";// 一直生效

	/**
	 * This class does not consult these strings itself; `isValidForver` and `isInValidTime` decide
	 * by the two time fields being zero.
	 */
	public static String COAPP_VALIDTIME_CENTAIN = "centainTimeValid";// 在起始时间和结束时间之间生效

	/**
	 * Separator between the platform name and its detail inside `agentTechPlat`, used by
	 * `getTechPlatform` to cut off the prefix.
	 */
	private static final String COAPP_TECHPLAT_DETAILSPLIT = ":";

	/**
	 * Sole basis of `equals` and `hashCode`.
	 */
	private int coAppId;

	/**
	 * Written through `setCoAppName`, which trims it and enforces 2 to 80 characters. Also
	 * returned by `getName` and compared with "ids" in `isAdminConsole`.
	 */
	private String coAppName;

	private String coAppType;

	private String disName;

	private String coAppDesc;

	private boolean needAudit;

	private boolean allowGuest;

	private String agentAppServer;

	private String agentTechPlat;

	private String agentOS;// 操作系统

	private String agentOSUser;// 操作系统用户

	private String agentWorkDir;

	private String agentVersion;

	private int agentSVNRevision;

	private String agentLocation;

	/**
	 * Kept as a string in `AGENT_CONNECT_DATE_FORMAT`; the AsDate getter fills it with the current
	 * time when blank.
	 */
	private String agentLastConnectedTime;

	private String agentLastDisconnectedTime;

	private String agentLastConnectedIP;

	private boolean allowPostBackToCoApp;

	private String proxyLoignActionURL;

	private String proxyLoginUserNameKey;

	private String proxyLoginPasswordKey;

	private int displayOrder;

	private boolean autoCreateProxyLoginMapping;
	
	private boolean autoUpdateProxyLoginPassword;

	/**
	 * Free-text allow-list scanned by `isValidIP`. A "*" anywhere allows every address; the empty
	 * default matches no address.
	 */
	private String allowIPs = "";

	/**
	 * Bit mask built from the `ACTIONS_*` codes; only stored and returned here, never tested.
	 */
	private int targetActions = 0;

	/**
	 * Also reset to 0 in the constructor.
	 */
	private int authBy;

	private int messageType = 1;// 消息加密方式

	private String messageEncoding = "ISO-8859-1";

	private String publicKey = "";// 公钥

	private String privateKey = "";// 私钥

	private boolean downloaded = false;

	private String keyAlgorithm = "DES";

	private String keyData = "";

	private String cipherAlgorithm = "DSA";

	private String signatureAlgorithm = "DES";

	private String url;

	private String rootUrl;

	private String logoutUri;

	/**
	 * The constructor sets it to "JSESSIONID"; the setter ignores blank input, so it never becomes
	 * empty through the setter.
	 */
	private String sessionFlag;// 获取SessionId的标识

	/**
	 * This field and `sessSuffix` start as "" from the constructor, and their getters map a later
	 * null back to "".
	 */
	private String sessPrefix;

	private String sessSuffix;

	/**
	 * The name and the `adminUser` object below are set independently; changing one does not
	 * update the other.
	 */
	private String adminUserName = "";

	private User adminUser;

	/**
	 * Not initialised by the constructor, so `getExtProps` returns null until `setExtProps` is
	 * called.
	 */
	private Properties extProps;// 协作应用的扩展属性

	private String serverInfo;

	private String envInfo;

	private boolean uniqueLogin;

	private String relatedGroupName; // 关联的组名（读CoApp组同步到该组）

	/**
	 * Written by both `setSynchronizerName` and `setUserSynchronizer`, which are two setters for
	 * the same field.
	 */
	private String userSynchronizer = SYNCHRONIZER_NAME_DEFAULT;

	private String userSynchronizerConfiguration = "";// 用户同步时的属性配置

	/**
	 * When empty, `getUserSyncActionOnAddAuth` returns "insert"; the cancel counterpart below
	 * falls back to "delete".
	 */
	private String userSyncActionOnAddAuth;// 为用户添加协作应用权限时，对用户所做的同步动作

	private String userSyncActionOnCancelAuth;// 为用户取消协作应用权限时，对用户所做的同步动作

	private String groupSynchronizer = SYNCHRONIZER_NAME_DEFAULT;

	private String groupSynchronizerConfiguration = "";

	private boolean ignoreLogoutNotify;

	private boolean ignoreUserMappingChecking;

	private boolean ignoreLoginValidate;// 是否忽略对协作应用用户登录的认证检查
	
	/**
	 * Maps an agent IP string to its `ActiveAgent`. Created in the constructor; an entry is
	 * dropped once its last port is removed.
	 */
	private Map hosts;

	private String host;

	/**
	 * Numeric timestamps held separately from the `agentLast*Time` strings; setting one does not
	 * update the other.
	 */
	private long lastConnectTime;

	private long lastDisconnectTime;

	private String createOperator;

	private Date createDate;

	public String getCheckAuthority() {
		return checkAuthority;
	}

	public void setCheckAuthority(String checkAuthority) {
		this.checkAuthority = checkAuthority;
	}

	public long getAuditTime() {
		return auditTime;
	}

	public void setAuditTime(long auditTime) {
		this.auditTime = auditTime;
	}

	public String getRejectReason() {
		return rejectReason;
	}

	public void setRejectReason(String rejectReason) {
		this.rejectReason = rejectReason;
	}

	public String getApplyDesc() {
		return applyDesc;
	}

	public void setApplyDesc(String applyDesc) {
		this.applyDesc = applyDesc;
	}

	public long getValidStartTime() {
		return validStartTime;
	}

	public void setValidStartTime(long validStartTime) {
		this.validStartTime = validStartTime;
	}

	public long getValidEndTime() {
		return validEndTime;
	}

	public void setValidEndTime(long validEndTime) {
		this.validEndTime = validEndTime;
	}

	public String getApplicant() {
		return applicant;
	}

	public void setApplicant(String applicant) {
		this.applicant = applicant;
	}

	public String getReviewer() {
		return reviewer;
	}

	public void setReviewer(String reviewer) {
		this.reviewer = reviewer;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	private String coAppActorClassName;// 实现COAPP的用户接口

	private String loginActionUri;// 用于集中登陆的认证地址，即Form的Action提交地址

	private String loginOKUrl;// 登录成功后跳转地址

	private String loginFailUrl;// 登陆失败后跳转地址

	private String tokenNotifyLoginUrl;

	private String tokenNotifyLogoutUrl;

	private String coAppLoginPageUserNameField;// 协作应用的登陆页面用户名字段

	private String coAppLoginPagePasswordField;// 协作应用登陆页面的密码字段

	private String quarkMailBoxURL;//夸克邮箱地址
	
	private boolean supportSDSSO;// 协作应用是否共同提供了SDSSO的解决方案

	private String proxyLogoutActionURL;// 代理模式下的解决单点退出问题

	private String coAppLoginSubmitType;

	private String proxyAppLoginTriggerPattern;

	/**
	 * Defaults to true, so an application uses SSO mode unless `setUseSSO(false)` is called.
	 */
	private boolean useSso = true;// 是否采用SSO模式

	/**
	 * Expected to hold one of the `COAPP_STATUS_*` values; a null or empty status is treated as
	 * passed by `passedAudit`.
	 */
	private String status;

	private String applicant;

	/**
	 * Epoch milliseconds; when both this and `validEndTime` are 0 the application counts as valid
	 * forever.
	 */
	private long validStartTime;

	private long validEndTime;

	private String applyDesc;

	private String rejectReason;

	private String checkAuthority;

	private long auditTime;

	private String reviewer;

	private String ssoUrl;

	public String getQuarkMailBoxURL() {
		return quarkMailBoxURL;
	}

	public void setQuarkMailBoxURL(String quarkMailBoxURL) {
		this.quarkMailBoxURL = quarkMailBoxURL;
	}

	/**
	 * Returns "" instead of null. The setter ignores null, so a null argument keeps the previous
	 * description.
	 */
	public String getCoAppDesc() {
		return coAppDesc == null ? "" : coAppDesc;
	}

	public void setCoAppDesc(String coAppDesc) {
		if (coAppDesc != null) {
			this.coAppDesc = coAppDesc;
		}
	}

	public String getCoAppName() {
		return coAppName;
	}

	/**
	 * Trims before checking the length, so "  a  " becomes "a" (length 1) and is rejected, while "
	 * abc " is stored as "abc". Null throws before trimming, and 81 or more characters throw as
	 * well; on any throw the old name is kept.
	 */
	public void setCoAppName(String coAppName) {
		if (coAppName == null) {
			throw new IllegalArgumentException("协作应用名为null!");
		}
		coAppName = coAppName.trim();
		if (coAppName.length() < 2 || coAppName.length() > 80) {
			throw new IllegalArgumentException("协作应用名 [" + coAppName + "] 长度不符合要求!");
		}
		this.coAppName = coAppName;
	}

	/**
	 * False for null, empty or "none" in any case: "NONE" gives false, while any other name, such
	 * as "ldap", gives true.
	 */
	public boolean isUserSynchronize() {
		return (!(userSynchronizer == null || userSynchronizer.length() == 0 || "none"
				.equalsIgnoreCase(userSynchronizer)));
	}

	public boolean isGroupSynchronize() {
		return (!(groupSynchronizer == null || groupSynchronizer.length() == 0 || "none"
				.equalsIgnoreCase(groupSynchronizer)));
	}

	public Properties getExtProps() {
		return extProps;
	}

	public void setExtProps(Properties extProps) {
		this.extProps = extProps;
	}

	/**
	 * Unlike `getSynchronizerName`, which returns the raw field and may return null, this maps
	 * null or empty to "none".
	 */
	public String getUserSynchronizer() {
		if (userSynchronizer == null || userSynchronizer.length() == 0) {
			return SYNCHRONIZER_NAME_DEFAULT;
		}
		return StringHelper.avoidNull(userSynchronizer);
	}

	/**
	 * 配置用户同步的方式
	 */

	public void setSynchronizerName(String userSynchronizer) {
		this.userSynchronizer = userSynchronizer;
	}

	public String getSynchronizerName() {
		return userSynchronizer;
	}

	/**
	 * Writes the same field as `setUserSynchronizerConfiguration`.
	 */
	public void setSynchronizerConfiguration(String userSynchronizerConfiguration) {
		this.userSynchronizerConfiguration = userSynchronizerConfiguration;
	}

	public String getSynchronizerConfiguration() {
		return userSynchronizerConfiguration;
	}

	/**
	 * 配置用户同步的方式
	 */
	public void setUserSynchronizer(String userSynMethod) {
		this.userSynchronizer = userSynMethod;
	}

	/**
	 * 获取用户同步属性的配置项
	 */
	public String getUserSynchronizerConfiguration() {
		return StringHelper.avoidNull(userSynchronizerConfiguration);
	}

	/**
	 * 设置用户同步属性的配置项
	 */
	public void setUserSynchronizerConfiguration(String userSynInfo) {
		this.userSynchronizerConfiguration = userSynInfo;
	}

	// 检查该Session对象的内容是否合法，由服务器端调用
	public boolean passValidate() throws IdMException {
		return true;
	}

	public int getCoAppId() {
		return coAppId;
	}

	public void setCoAppId(int coAppId) {
		this.coAppId = coAppId;
	}

	/**
	 * Compares only `coAppId`, so two instances with the same id are equal even if every other
	 * field differs, and two instances both still at id 0 are equal.
	 */
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (!(obj instanceof CoApp)) {
			return false;
		}
		CoApp other = (CoApp) obj;
		if (this.coAppId == other.coAppId) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the id itself, which keeps it consistent with `equals` for hash-based collections.
	 */
	public int hashCode() {
		return coAppId;
	}

	/**
	 * With id 3 and name "portal" this produces "<coAppId=3;coAppName=portal>" followed by the
	 * superclass's text.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(32);
		sb.append("<coAppId=").append(this.coAppId);
		sb.append(";coAppName=").append(this.coAppName);
		sb.append('>').append(super.toString());
		return sb.toString();
	}

	public String getLogoutUri() {
		return this.logoutUri;
	}

	public void setLogoutUri(String uri) {
		this.logoutUri = uri;
	}

	/**
	 * Returns "" while no root URL has been accepted by `setRootUrl`.
	 */
	public String getRootUrl() {
		return rootUrl == null ? "" : rootUrl;
	}

	/**
	 * @return the authorizationUrl
	 */
	public String getAuthorizationUrl() {
		return authorizationUrl;
	}

	/**
	 * @param authorizationUrl
	 *            the authorizationUrl to set
	 */
	public void setAuthorizationUrl(String authorizationUrl) {
		this.authorizationUrl = authorizationUrl;
	}

	public void setRootUrl(String url) {
		if (url == null) {
			return;
		}
		if (url.startsWith("http://") || url.startsWith("https://")) {
			try {
				new URL(url);
				this.rootUrl = url;
			} catch (MalformedURLException e) {
				logger.error("invalid url: " + url + ", err=" + e);
			}
		}
	}

	public String getSessionFlag() {
		return sessionFlag == null ? "" : sessionFlag;
	}

	/**
	 * Null or whitespace-only input leaves the current flag (initially "JSESSIONID") unchanged; a
	 * non-blank value is stored untrimmed.
	 */
	public void setSessionFlag(String flag) {
		if (flag != null && flag.trim().length() > 0) {
			this.sessionFlag = flag;
		}
	}

	public boolean isNeedAudit() {
		return this.needAudit;
	}

	public void setNeedAudit(boolean isNeedAudit) {
		this.needAudit = isNeedAudit;
	}

	public boolean isAllowGuest() {
		return this.allowGuest;
	}

	public void setAllowGuest(boolean isAllowGuest) {
		this.allowGuest = isAllowGuest;
	}

	/**
	 * Maps an unset host to "" so callers can concatenate without a null check.
	 */
	public String getHost() {
		return this.host == null ? "" : this.host;
	}

	public void setHost(String serverIp) {
		this.host = serverIp;
	}

	/**
	 * Creating `hosts` here is required: the agent methods dereference it without a null check.
	 */
	public CoApp() {
		sessionFlag = "JSESSIONID"; // 默认是Servlet的JSESSIONID
		sessPrefix = "";
		sessSuffix = "";
		authBy = 0;

		hosts = new Hashtable(1);
	}

	public void setEnvInfo(String envInfo) {
		this.envInfo = envInfo;
	}

	public void setServerInfo(String coAppServerInfo) {
		this.serverInfo = coAppServerInfo;
	}

	public String getEnvInfo() {
		return this.envInfo;
	}

	public String getServerInfo() {
		return this.serverInfo;
	}

	public long getLastConnectTime() {
		return this.lastConnectTime;
	}

	public void setLastConnectTime(long lastConnectTime) {
		this.lastConnectTime = lastConnectTime;
	}

	public long getLastDisconnectTime() {
		return this.lastDisconnectTime;
	}

	public void setLastDisconnectTime(long lastDisconnectTime) {
		this.lastDisconnectTime = lastDisconnectTime;
	}

	public String getAdminUserName() {
		return adminUserName == null ? "" : adminUserName;
	}

	public void setAdminUserName(String adminUserName) {
		this.adminUserName = adminUserName;
	}

	public User getAdminUser() {
		return this.adminUser;
	}

	public void setAdminUser(User adminUser) {
		this.adminUser = adminUser;
	}

	public String getSessPrefix() {
		return sessPrefix == null ? "" : sessPrefix;
	}

	public void setSessPrefix(String idPrefix) {
		this.sessPrefix = idPrefix;
	}

	public String getSessSuffix() {
		return sessSuffix == null ? "" : sessSuffix;
	}

	public void setSessSuffix(String idSuffix) {
		this.sessSuffix = idSuffix;
	}

	public int getAuthBy() {
		return authBy;
	}

	public void setAuthBy(int authBy) {
		this.authBy = authBy;
	}

	public String getDisName() {
		return disName;
	}

	public void setDisName(String disName) {
		this.disName = disName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isUniqueLogin() {
		return uniqueLogin;
	}

	public void setUniqueLogin(boolean uniqueLogin) {
		this.uniqueLogin = uniqueLogin;
	}

	public void appendAgentInfo(String coAppIP, int coAppPort,
			String agentLocation, String releaseInfo) {
		ActiveAgent agt = (ActiveAgent) hosts.get(coAppIP);
		if (agt == null) {
			agt = new ActiveAgent(coAppIP, agentLocation, releaseInfo);
			agt.appendPort(coAppPort);
			hosts.put(coAppIP, agt);
		} else {
			agt.appendPort(coAppPort);
		}
	}

	public void removeAgentInfo(String coAppIP, int coAppPort) {
		ActiveAgent agt = (ActiveAgent) hosts.get(coAppIP);
		if (agt != null) {
			agt.removePort(coAppPort);
			if (agt.portCount() == 0) {
				hosts.remove(coAppIP);
			}
		}
	}

	/**
	 * Counts distinct agent IPs, not ports.
	 */
	public int getActiveAgentCount() {
		return hosts.size();
	}

	/**
	 * Appends host, location and release info per entry, separated by spaces inside an entry, with
	 * no separator between entries. Order follows the Hashtable's iteration, not insertion.
	 */
	public String getActiveAgentInfo() {
		StringBuffer sb = new StringBuffer(128);
		Iterator ite = hosts.keySet().iterator();
		while (ite.hasNext()) {
			String host = (String) ite.next();
			ActiveAgent agt = (ActiveAgent) hosts.get(host);
			sb.append(agt.getHost());
			sb.append(' ').append(agt.getBinLocation());
			sb.append(' ').append(agt.getReleaseInfo());
		}
		return sb.toString();
	}

	public String getActiveAgentIPs() {
		StringBuffer sb = new StringBuffer(128);
		Iterator ite = hosts.keySet().iterator();
		while (ite.hasNext()) {
			String host = (String) ite.next();
			ActiveAgent agt = (ActiveAgent) hosts.get(host);
			sb.append(' ').append(agt.getHost());
		}
		return sb.toString().trim();
	}

	public String getRelatedGroupName() {
		return relatedGroupName;
	}

	public void setRelatedGroupName(String relatedGroupName) {
		this.relatedGroupName = relatedGroupName;
	}

	public boolean ignoreLogoutNotify() {
		return ignoreLogoutNotify;
	}

	public void setIgnoreLogoutNotify(boolean ignoreLogout) {
		this.ignoreLogoutNotify = ignoreLogout;
	}

	public boolean ignoreUserMappingChecking() {
		return ignoreUserMappingChecking;
	}

	public boolean ignoreLoginValidate() {
		return ignoreLoginValidate;
	}

	public void setIgnoreLoginValidate(boolean ignoreLoginValidate) {
		this.ignoreLoginValidate = ignoreLoginValidate;
	}

	public void setIgnoreUserMappingChecking(boolean ignoreUserMappingChecking) {
		this.ignoreUserMappingChecking = ignoreUserMappingChecking;
	}

	private String authorizationUrl = "";

	public String getAgentAppServer() {
		return agentAppServer;
	}

	public void setAgentAppServer(String agentAppServer) {
		this.agentAppServer = agentAppServer;
	}

	public String getAgentLastConnectedTime() {
		return agentLastConnectedTime;
	}

	/**
	 * A blank field is first replaced by the current time, formatted in
	 * `AGENT_CONNECT_DATE_FORMAT`, and stored back. Reading therefore changes state: a later
	 * `getAgentLastConnectedTime` returns that generated string. The string is then parsed with
	 * the same format.
	 */
	public Date getAgentLastConnectedTimeAsDate() {
		if (agentLastConnectedTime == null || "".equals(agentLastConnectedTime))
			agentLastConnectedTime = DateUtil.timeMillisToString(
					System.currentTimeMillis(), this.AGENT_CONNECT_DATE_FORMAT);
		Date dt = DateUtil.stringToDate(agentLastConnectedTime,
				this.AGENT_CONNECT_DATE_FORMAT);
		return dt;
	}

	public void setAgentLastConnectedTime(String agent_lastConnectedTime) {
		agentLastConnectedTime = agent_lastConnectedTime;
	}

	public String getAgentLastDisconnectedTime() {
		return agentLastDisconnectedTime;
	}

	/**
	 * Same read-time fill-in as the connected-time variant, applied to the disconnected time.
	 */
	public Date getAgentLastDisconnectedTimeAsDate() {
		if (agentLastDisconnectedTime == null
				|| "".equals(agentLastDisconnectedTime))
			agentLastDisconnectedTime = DateUtil.timeMillisToString(
					System.currentTimeMillis(), this.AGENT_CONNECT_DATE_FORMAT);
		Date dt = DateUtil.stringToDate(agentLastDisconnectedTime,
				this.AGENT_CONNECT_DATE_FORMAT);
		return dt;
	}

	public void setAgentLastDisconnectedTime(String agent_lastDisconnectedTime) {
		agentLastDisconnectedTime = agent_lastDisconnectedTime;
	}

	public String getAgentLocation() {
		return agentLocation;
	}

	public void setAgentLocation(String agent_location) {
		agentLocation = agent_location;
	}

	public String getAgentOS() {
		return agentOS;
	}

	public void setAgentOS(String agent_OS) {
		agentOS = agent_OS;
	}

	public String getAgentOSUser() {
		return agentOSUser;
	}

	public void setAgentOSUser(String agent_OSUser) {
		agentOSUser = agent_OSUser;
	}

	public String getAgentTechPlat() {
		return agentTechPlat;
	}

	public void setAgentTechPlat(String agent_techPlat) {
		agentTechPlat = agent_techPlat;
	}

	public String getAgentVersion() {
		return agentVersion;
	}

	public void setAgentVersion(String agent_version) {
		agentVersion = agent_version;
	}

	public String getAgentWorkDir() {
		return agentWorkDir;
	}

	public void setAgentWorkDir(String agent_workDir) {
		agentWorkDir = agent_workDir;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;

	}

	/**
	 * PHP和PERL平台的Agent使用短连接
	 */
	public boolean isShortConnected() {
		if (COAPP_TECHPLAT_PHP.equalsIgnoreCase(this.getTechPlatform()))
			return true;
		if (COAPP_TECHPLAT_PERL.equalsIgnoreCase(this.getTechPlatform()))
			return true;
		return false;
	}

	/**
	 * Null gives "". With no ':' or a ':' at index 0 the whole string is returned; otherwise the
	 * part before the first ':' is returned. "PHP:5.2.6" gives "PHP", and ":x" stays ":x".
	 */
	public String getTechPlatform() {
		if (this.agentTechPlat == null)
			return "";
		int pos = agentTechPlat.indexOf(COAPP_TECHPLAT_DETAILSPLIT);
		if (pos <= 0)
			return agentTechPlat;
		return agentTechPlat.substring(0, pos);
	}

	public String getAgentLastConnectedIP() {
		return agentLastConnectedIP;
	}

	public void setAgentLastConnectedIP(String agentLastConnectedIP) {
		this.agentLastConnectedIP = agentLastConnectedIP;
	}

	public String getCoAppType() {
		return coAppType;
	}

	public void setCoAppType(String coAppType) {
		this.coAppType = coAppType;
	}

	public String getCreateOperator() {
		return createOperator;
	}

	public void setCreateOperator(String createOperator) {
		this.createOperator = createOperator;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getCoAppActorClassName() {
		return coAppActorClassName;
	}

	public void setCoAppActorClassName(String coAppActor) {
		this.coAppActorClassName = coAppActor;
	}

	public String getLoginActionUri() {
		return loginActionUri;
	}

	public void setLoginActionUri(String loginActionUri) {
		this.loginActionUri = loginActionUri;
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
	 * Built on every call from `getBaseUrl()` plus a fixed JSP path; the logout URL below follows
	 * the same pattern.
	 */
	public String getTokenNotifyLoginUrl() {
		return this.getBaseUrl() + "/idsSPPages/notify/notifyLogin.jsp";
	}

	public void setTokenNotifyLoginUrl(String tokenNotifyLoginUrl) {
		this.tokenNotifyLoginUrl = tokenNotifyLoginUrl;
	}

	public String getTokenNotifyLogoutUrl() {
		return this.getBaseUrl() + "/idsSPPages/notify/notifyLogout.jsp";
	}

	public void setTokenNotifyLogoutUrl(String tokenNotifyLogoutUrl) {
		this.tokenNotifyLogoutUrl = tokenNotifyLogoutUrl;
	}

	/**
	 * Same defaulting as `getUserSynchronizer`: null or empty becomes "none".
	 */
	public String getGroupSynchronizer() {
		if (groupSynchronizer == null || groupSynchronizer.length() == 0) {
			return SYNCHRONIZER_NAME_DEFAULT;
		}
		return StringHelper.avoidNull(groupSynchronizer);
	}

	public void setGroupSynchronizer(String groupSynchornizer) {
		this.groupSynchronizer = groupSynchornizer;
	}

	public String getGroupSynchronizerConfiguration() {
		return StringHelper.avoidNull(groupSynchronizerConfiguration);
	}

	public void setGroupSynchronizerConfiguration(
			String groupSynchornizerConfiguration) {
		this.groupSynchronizerConfiguration = groupSynchornizerConfiguration;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getCoAppLoginPageUserNameField() {
		return coAppLoginPageUserNameField;
	}

	public void setCoAppLoginPageUserNameField(
			String coAppLoginPageUserNameField) {
		this.coAppLoginPageUserNameField = coAppLoginPageUserNameField;
	}

	public String getCoAppLoginPagePasswordField() {
		return coAppLoginPagePasswordField;
	}

	public void setCoAppLoginPagePasswordField(
			String coAppLoginPagePasswordField) {
		this.coAppLoginPagePasswordField = coAppLoginPagePasswordField;
	}

	public boolean isAllowPostBackToCoApp() {
		return allowPostBackToCoApp;
	}

	public void setAllowPostBackToCoApp(boolean allowPostBackToCoApp) {
		this.allowPostBackToCoApp = allowPostBackToCoApp;
	}

	public int getTargetActions() {
		return targetActions;
	}

	/**
	 * A "*" anywhere in `allowIPs` admits any address, even a null one, before `containsAddress`
	 * is consulted.
	 */
	public boolean isValidIP(String ip) {
		if (allowIPs.indexOf("*") != -1)
			return true;
		if (containsAddress(allowIPs, ip))
			return true;
		return false;
	}

	private static boolean containsAddress(String list, String ip) {
		if (ip == null || ip.length() == 0) {
			return false;
		}
		int pos = list.indexOf(ip);
		while (pos != -1) {
			int end = pos + ip.length();
			boolean startOk = pos == 0 || !isAddressChar(list.charAt(pos - 1));
			boolean endOk = end == list.length() || !isAddressChar(list.charAt(end));
			if (startOk && endOk) {
				return true;
			}
			pos = list.indexOf(ip, pos + 1);
		}
		return false;
	}

	/**
	 * Letters count as address characters so hexadecimal IPv6 parts and ':' are not treated as
	 * separators; commas, spaces and semicolons are.
	 */
	private static boolean isAddressChar(char c) {
		return Character.isLetterOrDigit(c) || c == '.' || c == ':';
	}

	public boolean isEncryptedMessage() {
		if (messageType == this.MESSAGE_TYPE_ENCRYPTED)
			return true;
		return false;
	}

	public void setTargetActions(int actions) {
		this.targetActions = actions;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int type) {
		this.messageType = type;
	}

	public String getMessageEncoding() {
		return messageEncoding;
	}

	public void setMessageEncoding(String encoding) {
		this.messageEncoding = encoding;
	}

	public String getAllowIPs() {
		return allowIPs;
	}

	public void setAllowIPs(String allowIPs) {
		this.allowIPs = allowIPs;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public String getKeyAlgorithm() {
		return keyAlgorithm;
	}

	public void setKeyAlgorithm(String keyAlgorithm) {
		this.keyAlgorithm = keyAlgorithm;
	}

	public String getKeyData() {
		return keyData;
	}

	public void setKeyData(String keyData) {
		this.keyData = keyData;
	}

	public String getCipherAlgorithm() {
		return cipherAlgorithm;
	}

	public void setCipherAlgorithm(String cipherAlgorithm) {
		this.cipherAlgorithm = cipherAlgorithm;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	/**
	 * Exact, case-sensitive comparison of the application name with "ids".
	 */
	public boolean isAdminConsole() {
		return "ids".equals(this.getCoAppName());
	}

	public String getProxyLoginUserNameKey() {
		return proxyLoginUserNameKey;
	}

	public void setProxyLoginUserNameKey(String proxyLoginUserNameKey) {
		this.proxyLoginUserNameKey = proxyLoginUserNameKey;
	}

	public String getProxyLoginPasswordKey() {
		return proxyLoginPasswordKey;
	}

	public void setProxyLoginPasswordKey(String proxyLoginPasswordKey) {
		this.proxyLoginPasswordKey = proxyLoginPasswordKey;
	}

	public String getProxyLoignActionURL() {
		return proxyLoignActionURL;
	}

	public void setProxyLoignActionURL(String proxyLoignActionURL) {
		this.proxyLoignActionURL = proxyLoignActionURL;
	}

	public boolean isAutoCreateProxyLoginMapping() {
		return autoCreateProxyLoginMapping;
	}

	public void setAutoCreateProxyLoginMapping(
			boolean autoCreateProxyLoginMapping) {
		this.autoCreateProxyLoginMapping = autoCreateProxyLoginMapping;
	}

	public boolean isAutoUpdateProxyLoginPassword() {
		return autoUpdateProxyLoginPassword;
	}

	public void setAutoUpdateProxyLoginPassword(
			boolean autoUpdateProxyLoginPassword) {
		this.autoUpdateProxyLoginPassword = autoUpdateProxyLoginPassword;
	}

	public int getAgentSVNRevision() {
		return agentSVNRevision;
	}

	public void setAgentSVNRevision(int agentSVNRevision) {
		this.agentSVNRevision = agentSVNRevision;
	}

	public String getSsoUrl() {
		return ssoUrl;
	}

	public void setSsoUrl(String ssoUrl) {
		this.ssoUrl = ssoUrl;
	}

	/**
	 * The first call builds a wrapper around this instance; every later call returns that same
	 * wrapper.
	 */
	public CoAppWrapper getCoAppWrapper() {
		if (this.coAppWrapper == null) {
			this.coAppWrapper = new CoAppWrapper(this);
		}
		return this.coAppWrapper;
	}

	public boolean isSupportSDSSO() {
		return supportSDSSO;
	}

	public void setSupportSDSSO(boolean supportSDSSO) {
		this.supportSDSSO = supportSDSSO;
	}

	public String getProxyLogoutActionURL() {
		return proxyLogoutActionURL;
	}

	public void setProxyLogoutActionURL(String proxyLogoutActionURL) {
		this.proxyLogoutActionURL = proxyLogoutActionURL;
	}

	public String getCoAppLoginSubmitType() {
		return coAppLoginSubmitType;
	}

	public void setCoAppLoginSubmitType(String coAppLoginSubmitType) {
		this.coAppLoginSubmitType = coAppLoginSubmitType;
	}

	public String getProxyAppLoginTriggerPattern() {
		return proxyAppLoginTriggerPattern;
	}

	public void setProxyAppLoginTriggerPattern(
			String proxyAppLoginTriggerPattern) {
		this.proxyAppLoginTriggerPattern = proxyAppLoginTriggerPattern;
	}

	public boolean isUseSSO() {
		return useSso;
	}

	public void setUseSSO(boolean isUseSSO) {
		this.useSso = isUseSSO;
	}

	/**
	 * A value that `StringHelper.isEmpty` reports as empty falls back to "insert"; the cancel
	 * variant below falls back to "delete".
	 */
	public String getUserSyncActionOnAddAuth() {
		if (StringHelper.isEmpty(userSyncActionOnAddAuth)) {
			return "insert";
		} else {
			return userSyncActionOnAddAuth;
		}
	}

	public void setUserSyncActionOnAddAuth(String syncActionAddAuth) {
		this.userSyncActionOnAddAuth = syncActionAddAuth;
	}

	public String getUserSyncActionOnCancelAuth() {
		if (StringHelper.isEmpty(userSyncActionOnCancelAuth)) {
			return "delete";
		} else {
			return userSyncActionOnCancelAuth;
		}
	}

	public void setUserSyncActionOnCancelAuth(String syncActionCancelAuth) {
		this.userSyncActionOnCancelAuth = syncActionCancelAuth;
	}

	/**
	 * "audited" in any case passes, and so does an empty status; "pending" and "refuse" do not.
	 */
	public boolean passedAudit() {
		if (COAPP_STATUS_AUDITED.equalsIgnoreCase(this.getStatus())) {
			return true;
		}

		// 默认无状态的应用则不需要审核
		if (StringHelper.isEmpty(this.getStatus())) {
			return true;
		}

		return false;
	}

	/**
	 * With both times 0 the result is true. Otherwise only the end time is compared with the
	 * current clock; the start time is not consulted here. An end time of
	 * `COAPP_FOREVER_MAX_VALUE` always passes, and an end time in the past gives false.
	 */
	public boolean isInValidTime() {
		if (this.validStartTime == 0L && this.validEndTime == 0L) {// 默认是永久有效
			return true;
		}
		if (this.validEndTime > System.currentTimeMillis()
				) {// 判断系统当前时间是否小于结束时间
			return true;
		}
		return false;
	}

	/**
	 * True only when both times are 0; an end time of `Long.MAX_VALUE` does not count as forever
	 * here.
	 */
	public boolean isValidForver() {
		if (this.validStartTime == 0L && this.validEndTime == 0L) {// 默认是永久有效
			return true;
		}
		return false;
	}

	private String secretKey;// API调用的密钥

	private String algorithm;// 消息加密算法

	private String digestAlgorithm;// 消息摘要算法

	private String appKey;

	private String appSecret;

	private String callBackURL;

	private String qualifiedName;

	private String features;

	private String notNullFieldsExpression;// 必须有值的用户属性

	private boolean returnAccessApps;// 登录结果中是否返回可访问的应用

	private boolean returnOrgs;// 登录结果中是否返回用户的组织

	private String domainName;

	/**
	 * Set on its own through `setDomain`; it is not looked up from `domainName` in this class.
	 */
	private Domain domain;// 按domainName映射

	private UserTemplate userTemplate;// 按应用名映射的用户模板

	private String userIndates;// 用户在本应用的有效期, 查询时填入

	/**
	 * Returns the same field as `getCoAppName`.
	 */
	public String getName() {
		return coAppName;
	}

	/**
	 * Fixed type tag, the same for every instance.
	 */
	public String getType() {
		return "COAPP";
	}

	/**
	 * Delegates to `isInValidTime`, so both methods always agree.
	 */
	public boolean isValidTime() {
		return isInValidTime();
	}

	/**
	 * 未配置密钥时不校验
	 */
	public boolean isValidSecretKey(String key) {
		return StringHelper.isEmpty(secretKey) || secretKey.equals(key);
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public void setDigestAlgorithm(String digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public String getCallBackURL() {
		return callBackURL;
	}

	public void setCallBackURL(String callBackURL) {
		this.callBackURL = callBackURL;
	}

	public String getQualifiedName() {
		return qualifiedName;
	}

	public void setQualifiedName(String qualifiedName) {
		this.qualifiedName = qualifiedName;
	}

	public String getFeatures() {
		return features;
	}

	public String getNotNullFieldsExpression() {
		return notNullFieldsExpression;
	}

	public boolean isReturnAccessApps() {
		return returnAccessApps;
	}

	public boolean isReturnOrgs() {
		return returnOrgs;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public Domain getDomain() {
		return domain;
	}

	public void setDomain(Domain domain) {
		this.domain = domain;
	}

	public UserTemplate getUserTemplate() {
		return userTemplate;
	}

	public String getUserIndates() {
		return userIndates;
	}

	public void setUserIndates(String userIndates) {
		this.userIndates = userIndates;
	}
}
