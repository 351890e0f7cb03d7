/*
 * Constants only: keys for user properties, group properties and user attributes, plus servlet
 * paths, URL flags, cookie names and a socket timeout. IdS_GET_LONGURL_SERVLET and
 * IdS_COAPP_USERREG_SERVLET spell out the same "/idsAgents/" text as IDSAGENT_URI_PREFIX, so
 * changing the prefix means changing them too. Under the Servlet specification a client cannot
 * request the two /WEB-INF/ paths directly, so those pages are reachable only by a server-side
 * forward or include. SOCKET_TIMEOUT_DEF works out to 120000 + 30000 = 150000.
 */
package com.calbedor.idm.system;

/**
 * Every member is a compile-time constant, so classes compiled against it copy the values in;
 * changing a value means recompiling those classes as well.
 */
public class ClientConst {

	/**
	 * 用户属性key
	 * 
	 */
	public static final String USERPROPS_USERID = "userId";

	public static final String USERPROPS_USERNAME = "userName";

	/**
	 * A separate key from USERPROPS_PLAINUSERPWD, so one property set can hold the encoded and the
	 * plain password as distinct entries.
	 */
	public static final String USERPROPS_ENCRYPTEDUSERPWD = "encryptedUserPwd";


	public static final String USERPROPS_PLAINUSERPWD = "plainUserPwd";

	
	public static final String USERPROPS_NICKNAME = "nickName";

	public static final String USERPROPS_TRUENAME = "trueName";

	public static final String USERPROPS_EMAIL = "email";

	public static final String USERPROPS_MOBILE = "mobile";
	
	public static final String USERPROPS_REG_FROM = "regFrom";
	
	public static final String USERPROPS_TEL = "tel";
	
	/**
	 * Same string as USER_ATTR_CORPNAME, so both constants address one entry in any map keyed by
	 * them.
	 */
	public static final String USERPROPS_CORPNAME = "corpName";
	
	public static final String USERPROPS_REL_PERSON = "relPerson";
	
	public static final String USERPROPS_FAX = "fax";

	/**
	 * 用户的所属组
	 */
	public static final String USERPROPS_GROUP = "grp";

	/**
	 * 组属性的Key值,用户用属主属性的返回
	 * 
	 */
	public static final String GROUPPROPS_GROUPID = "groupId";

	public static final String GROUPPROPS_GROUPNAME = "groupName";

	public static final String GROUPPROPS_PARENTID = "parentGroupId";

	public static final String GROUPPROPS_PARENTGROUPNAME = "parentGroupName";

	public static final String GROUPPROPS_GROUPFULLPATH = "groupFullPath";

	public static final String USERPROPS_CA_PEM = "caPem";

	public static final String USERPROPS_CA_OBJ = "x509ca";

	public static final String USERPROPS_IDS_USERNAME = "idsUName";

	
	/**
	 * 产品英文名称.
	 * 
	 */
	public static final String PRODUCT_ENG_NAME = "TRS Identity Server";

	/**
	 * 未知的Agent类型.
	 * 
	 */
	public static final String Agent_INFO_UNKOWN = "unkown";

	/**
	 * 键值的分割字符: ":", 格式如下,(理论上可以使用任何字符进行分割) key1:value1,key2:value2
	 * 
	 */
	public static final char KEYVALUE_DELIM = ':';

	/**
	 * 开放的业务标志
	 * 
	 */
	public static final String AGENT_SERVICE_FLAG = "serviceName";

	/**
	 * sotimeout若干, 此处为: 2分钟30秒
	 * 
	 */
	public static final int SOCKET_TIMEOUT_DEF = (1000 * 60 * 2) + (1000 * 30);

	/**
	 * 要求产品使用不同的socket协议
	 * 
	 */
	public static final String SOCKET_TYPE = "socketType";

	/**
	 * 意外的业务例外
	 * 
	 */
	public static final String AGENT_EXCEPTION_OBJ_IN_REQ = "com.calbedor.ids.agent.exception";

	public final static String SSO_PROXY_SERVLET = "/TRSIdSSSOProxyServlet";

	/**
	 * 默认的产品异常处理机制
	 * 
	 */
	public final static String DEF_AGENT_ERR_PAGE = "/WEB-INF/idsHalt.jsp";

	/**
	 * 登录认证方式(SSOFirst, SSOOnly, ...)
	 * 
	 */
	public final static String LOGINPROPS_MANNER = "ssoLoginType";

	/**
	 * SSO登录界面的标志
	 * 
	 */
	public final static String GUESTAPP_USESSOPAGE_URLFLAG = "xinhua.sso.page=1";

	/**
	 * 短 => 长URL RequestAttribute Name (代理Servlet使用)
	 * 
	 */
	public static final String IdS_GET_LONG_URL = "tmpAppUrl";

	/**
	 * 短 => 长URL Servlet 路径
	 * 
	 */
	public static final String IdS_GET_LONGURL_SERVLET = "/idsAgents/GetLongUrlServlet";

	/**
	 * CoApp User Reg Servlet 路径
	 * 
	 */
	public static final String IdS_COAPP_USERREG_SERVLET = "/idsAgents/CoAppUserRegServlet";

	/**
	 * IDS: 授权入口URL
	 * 
	 */
	public final static String SSO_ENTRY = "/LoginServlet";

	/**
	 * IDS: SSO 入口URL
	 * 
	 */
	public final static String SSO_GLOBAL_ENTRY = "/gLogin4CoApp";

	/**
	 * IDS: 服务入口URL
	 * 
	 */
	public final static String SSO_GLOBAL_SERVICE_ENTRY = "/gService4CoApp";

	/**
	 * 用户注册标志
	 * 
	 */
	public final static String IDS_USER_REG_FLAG = "regFlg";

	/**
	 * 选择注册类型的JSP页面
	 * 
	 */
	public final static String IDS_USER_REG_PAGE = "/select_regType.jsp";	
	/**
	 * Agnet的URI前缀
	 * 
	 */
	public final static String IDSAGENT_URI_PREFIX = "/idsAgents/";

	/**
	 * IdS Agent的jsp路径前缀
	 * 
	 */
	public final static String IDSAGENT_JSP_PREFIX = "/WEB-INF/idsAgentPages/";

	/**
	 * 客户端SingleDomain的COOKIENAME
	 * 
	 */
	public final static String SD_SSO_COOKIENAME = "idsSDToken";

	/**
	 * logout跳转Key值
	 * 
	 */
	public static final String LOGOUT_RETURL = "targeturl";

	/**
	 * 登录结果处理动作标志
	 * 
	 */
	public static final String LOGIN_RESULT_ACTION_ADDAPP = "add";

	public static final String LOGIN_RESULT_ACTION_OPENAPP = "open";
	
	public static final String LOGIN_RESULT_ACTION_APP_IN_AUDITING = "auditing";

	/**
	 * Cookie的别名
	 * 
	 */
	public static final String COOKIE_DOMAIN = "cookie.Domain";

	/**
	 * 容器标准的SessionCookie别名
	 * 
	 */
	public static final String STD_SESSION_COOKIE = "JSESSIONID";

	/**
	 * custom tag attr
	 */
	public final static String USER_ATTR_ADDRESS = "address";
	public final static String USER_ATTR_BIRTHDAY = "birthday";
	public final static String USER_ATTR_CITY = "city";
	public final static String USER_ATTR_CORPNAME = "corpName";
	public final static String USER_ATTR_COUNTRY = "country";
	public final static String USER_ATTR_CREDENTIALNUM = "credentialNum";
	public final static String USER_ATTR_CREDENTIALTYPE = "credentialType";
	public final static String USER_ATTR_CUSTOMISEDID = "customisedID";
	public final static String USER_ATTR_DESC = "desc";
	public final static String USER_ATTR_HEIGHT = "height";
	public final static String USER_ATTR_JOBPOSITION = "jobPosition";
	public final static String USER_ATTR_JOBTYPE = "jobType";
	public final static String USER_ATTR_NATIVEPLACE = "nativePlace";
	public final static String USER_ATTR_POSTCODE = "postcode";
	public final static String USER_ATTR_PWDTIPANS = "pwdTipAns";
	public final static String USER_ATTR_PWDTIPQUE = "pwdTipQue";
	public final static String USER_ATTR_REGDATE = "regDate";
	/**
	 * reserved1 to reserved10 continue as reserved11 to reserved16 in the USER_EXT_ATTR block, so
	 * the two blocks share one numbering without overlap.
	 */
	public final static String USER_ATTR_RESERVED1 = "reserved1";
	public final static String USER_ATTR_RESERVED2 = "reserved2";
	public final static String USER_ATTR_RESERVED3 = "reserved3";
	public final static String USER_ATTR_RESERVED4 = "reserved4";
	public final static String USER_ATTR_RESERVED5 = "reserved5";
	public final static String USER_ATTR_RESERVED6 = "reserved6";
	public final static String USER_ATTR_RESERVED7 = "reserved7";
	public final static String USER_ATTR_RESERVED8 = "reserved8";
	public final static String USER_ATTR_RESERVED9 = "reserved9";
	public final static String USER_ATTR_RESERVED10 = "reserved10";
	public final static String USER_ATTR_SEX = "sex";
	public final static String USER_ATTR_WEIGHT = "weight";
	
	/**
	 * Upper case, unlike the other attribute values; string keys compare case-sensitively, so
	 * "logins" would not match.
	 */
	public final static String USER_EXT_ATTR_LOGINS = "LOGINS";
	public final static String USER_EXT_ATTR_RESERVED11 = "reserved11";
	public final static String USER_EXT_ATTR_RESERVED12 = "reserved12";
	public final static String USER_EXT_ATTR_RESERVED13 = "reserved13";
	public final static String USER_EXT_ATTR_RESERVED14 = "reserved14";
	public final static String USER_EXT_ATTR_RESERVED15 = "reserved15";
	public final static String USER_EXT_ATTR_RESERVED16 = "reserved16";
	
	/**
	 * SSO会话ID的key
	 */
	public static final String	CK_SSOID = "com.calbedor.idm.gSessionId";
	
	/**
	 * Private so the class cannot be instantiated from outside; it only holds constants.
	 */
	private ClientConst() {
	}
}
