/*
 * String keys for cookies, request and post parameters, and user properties exchanged between the
 * SSO server and browsers; the class holds no logic.
 */
package com.calbedor.idm.saml.common;

/**
 *	SSO List
 * 	服务器端和浏览器端交换使用的数据常量  和 用户属性常量 
 *
 */
public class SSOConst {
	/**
	 * These values are matched as exact strings, so the sp.simple prefix on the first two and the
	 * si.simple prefix on the last three must be kept as written. The two STATUS values are the
	 * STATUS_FLAG key plus a .first or .second suffix.
	 */
	public static final String SP_SIMPLE_SELF_LOGIN_FAIL_MESSAGE = "sp.simple.login.fail.message";
	public static final String SP_SIMPLE_COOKIENAME_NOT_FIRST_TIME_CHECKSSOLOGIN = "sp.simple.not.first.time.checkssologin";
	public static final String SP_SIMPLE_CHECKSSOLOGIN_STATUS_FLAG = "si.simple.check.ssoLogin.flag";
	public static final String SP_SIMPLE_CHECKSSOLOGIN_STATUS_FIRST = "si.simple.check.ssoLogin.first";
	public static final String SP_SIMPLE_CHECKSSOLOGIN_STATUS_SECOND = "si.simple.check.ssoLogin.second";
	/** 用户属性-用户名 */
	public static String USERPROPS_USERNAME = "userName";
	
	/** sso sessionId flag*/
	public static final String CK_SSOID					= "com.calbedor.idm.gSessionId";
	/** co sessionId flag*/
	public static final String CK_COSESSIONID			= "com.calbedor.idm.coSessionId";
	
	/**
	 * Shares the com.calbedor.idm prefix with CK_SSOID and CK_COSESSIONID above.
	 */
	public static final String TOKEN_FLAG 	= "com.calbedor.idm.token";
	
	
	/** 
	 * 这是放在浏览器端的cookie 用于记录当前用户信息
	 */
	public static final String LOGIN_FLG 	= "ids.login.flag";
	/**
	 * IDPServer and SERVICE_PROVIDER are undotted names, while LOGIN_FLG and INFO_FLG share the
	 * ids.login prefix.
	 */
	public static final String IDPServer = "idsIDPServer";
	public static final String INFO_FLG 	= "ids.login.info";
	public static final String SERVICE_PROVIDER = "idsServiceProvider";
	public static final String DEBUG_FLAG = "isDebug";
	
	public static final String COOKIENNAME_SIMPLE_TOKEN = "idsSimpleToken";
	
	//Cookie键值，用于在SSO访问中，保存对应的CoApp信息。
	//是Look and Feel功能对应的Cookie。
	public static final String COAPPNAME_FLAG = "coAppName";
	
	//简单访问的SessionId，此Cookie用于SSO自身网站的访问
	public static final String COSESSIONID_FLAG = "coSessionId";

	//SSO服务器生成的SessionId，此Cookie仅用于SSO自身网站的访问。
	//CoApplication的Cookie为com.trs.idm.coSessionId，而这里为
	//idsSSOSessionId
	public static final String SSOSESIONID_FLAG = "idsSSOSessionId";
	
	//此参数会放在post方式进行认证响应时的postParameters中。保存目标客户端
	//的真实IP地址。
	public static final String CLIENTIP_FLAG = "clientIP";
	
	
	//此参数会放在post方式进行认证响应时的postParameters中。保存要访问的
	//目标地址。
	public static final String TARGETURL_FLAG = "targetURL";
	
	
	//SSO提供的模板名称，post参数。
	public static final String POST_PARAMS_FLAG = "postParameters";
	
	/**
	 * Differs from POST_PARAMS_FLAG only by the Original suffix, giving a second, distinct
	 * parameter name.
	 */
	public static final String POST_PARAMS_FLAG_ORIGINAL = "postParametersOriginal";
	
	//SSO提供的模板的issuer参数。
	public static final String ISSUER_FLAG = "issuer";
	
}
