/*
 * String and int constants for the SAML and simple-token exchanges. They cover request parameter
 * names and request_type codes, response_type codes, IdP property keys, SP binding names,
 * AuthnRequest template placeholders such as $id$, element names for the idsTokenResponse XML, and
 * user attribute names. Each is static final and initialised with a literal, so the compiler
 * copies its value into every class that uses it, and a change here reaches those classes only
 * after they are recompiled. REQUEST_BODY_FLAG and SAML_FLAG_REQUEST both hold "SAMLRequest", so
 * either name reads the same parameter.
 */
package com.calbedor.idm.saml.common;

/**
 *	SAML 协议交互使用的常量
 *
 */
public class SamlConst {

	/** 请求参数中的重定向地址 */
	public static final String TRANSPORT_REDIRECT_URL = "redirectUrl";

	/** 请求参数中的请求类型 */
	public static final String REQUEST_TYPE_FLAG = "request_type";

	/** 请求参数中的请求体 */
	public static final String REQUEST_BODY_FLAG = "SAMLRequest";
	
	/** SAML Request：SAML请求 */
	public static final String SAML_FLAG_REQUEST = "SAMLRequest";
	
	/** SAML Request：SAML请求ID */
	public static final String SAML_FLAG_REQUEST_ID = "SAMLRequestId";
	
	/** SAML Response：SAML响应 */
	public static final String SAML_FLAG_RESPONSE = "SAMLResponse";
	
	/** SAML Response：SAML响应ID */
	public static final String SAML_FLAG_RESPONSE_ID = "SAMLResponseId";
	
	/**
	 * SAMLart, with a lowercase "art" as in the SAML HTTP bindings, names a parameter that carries
	 * an artifact reference rather than a full SAML message.
	 */
	public static final String SAML_FLAG_ART  = "SAMLart";
	
	/** 本系统不存在的类型 request_type类型代码，SSO本地应用login.jsp页面登录Redirect方式 */
	public static final String REQUEST_TYPE_SIMPLE_SELF_LOGINPAGE_LOGINREQUEST_REDIRECT = "SimpleSelfPageLoginRedirectRequest";
	
	/** 本系统不存在的类型 request_type类型代码，SSO本地应用login.jsp页面登录Post方式 */
	public static final String REQUEST_TYPE_SIMPLE_SELF_LOGINPAGE_LOGINREQUEST_HTTPPOST = "SimpleSelfPageLoginHttpPostRequest";

	/** 本系统不存在的类型  request_type类型代码 HTTPPost 的login请求 */
	public static final String REQUEST_TYPE_SIMPLE_AUTHNREQUEST = "SimpleAuthnRequest";
	
	/**request_type=SimpleRedirectCheckSSOStatusRequest，检查请求，重定向的响应，是否已经登录 */
	public static final String REQUEST_TYPE_SIMPLE_CHECKSSOSTATUS_REDIRECT = "SimpleRedirectCheckSSOStatusRequest";
	
	/**request_type=SimpleLocalCheckSSOStatusRequest，检查请求，本地应用的响应，是否已经登录 */
	public static final String REQUEST_TYPE_SIMPLE_CHECKSSOSTATUS_LOCAL = "SimpleLocalCheckSSOStatusRequest";
	
	/** request_type=SimpleNotifyLoginRequest，登录通知请求，通知CP，用户已登录 */
	public static final String REQUEST_TYPE_SIMPLE_NOTIFYLOGIN = "SimpleNotifyLoginRequest";

	/** request_type=SimpleNotifyLogoutRequest，登出通知请求，通知CP，用户已注销 */
	public static final String REQUEST_TYPE_SIMPLE_NOTIFYLOGOUT = "SimpleNotifyLogoutRequest";
	
	/**request_type=SimpleSSOLogoutHttpPostRequest，HTTPPost登出请求，此请求将删除SSOCookie */
	public static final String REQUEST_TYPE_SIMPLE_SSOLOGOUT_HTTPPOST = "SimpleSSOLogoutHttpPostRequest";

	/**request_type=SimpleSSOLogoutRedirectRequest，HTTPRedirect登出请求，此请求将删除SSOCookie */
	public static final String REQUEST_TYPE_SIMPLE_SSOLOGOUT_REDIRECT = "SimpleSSOLogoutRedirectRequest";

	
	/**request_type=SamlUserLogin */
	public static final String REQUEST_TYPE_SAML_USERLOGIN	="SamlUserLogin";
	

    /** 本系统不存在的类型  request_type 类型代码，Simple方式获取用户信息 */
	public static final String REQUEST_TYPE_SIMPLE_TOKEN_RESOLVE= "SimpleTokenResolveRequest";

	/** 请求参数中的AuthnRequest的Type取值,根据此参数判断Request类型  对于SAML AuthnRequest请求，TYPE必须为SamlAuthnRequest */
	public static final String REQUEST_TYPE_SAML_AUTHNREQUEST = "SamlAuthnRequest";
	
	/** 请求参数中的ArtifactResolve的Type取值,根据此参数判断Request类型   SAMLArtifactResolveRequest */
	public static final String REQUEST_TYPE_SAML_ARC_RESOLVE_REQUEST_HTTPClient= "SamlArcResolveHttpClientRequest";
	
    /** 请求参数中的ArtifactResolve的Type取值,根据此参数判断Request类型   SAMLArtifactResolveRequest */
	public static final String REQUEST_TYPE_SAML_ARC_RESOLVE_REQUEST_HTTPPOST= "SamlArcResolveHttpPostRequest";
	
	/** 请求参数中的ArtifactResolve的Type取值,根据此参数判断Request类型   ArtifactResolveRequest */
	public static final String REQUEST_TYPE_SAML_ARC_RESOLVE_REQUEST_HTTPRedirect= "SamlArcResolveHttpRedirectRequest";
	
	/** 请求参数中的ArtifactResolve的Type取值,根据此参数判断Request类型   ArtifactResolveRequest */
	public static final String REQUEST_TYPE_SAML_ARC_RESOLVE_REQUEST_SOAP11= "SamlArcResolveSoap11Request";
	
	/** 请求参数中的Response的Type取值,根据此参数判断Response类型  响应类型代码，根据此参数判断Response类型*/
	public static final String RESPONSE_TYPE_FLAG = "response_type";
	
	/** response_type=SimpleAuthnResponse，Simple方式的HTTPPost Response */
	public static final String RESPONSE_TYPE_SIMPLE_AUTHNRESPONSE = "SimpleAuthnResponse";	
	
	/** response_type=SimpleNotifyLoginResponse，登录通知应答 */
	public static final String RESPONSE_TYPE_SIMPLE_NOTIFYLOGIN = "SimpleNotifyLoginResponse";

	/**response_type=SimpleNotifyLogoutResponse，登出通知应答 */
	public static final String RESPONSE_TYPE_SIMPLE_NOTIFYLOGOUT = "SimpleNotifyLogoutResponse";

	/**response_type=SimpleTokenResolveResponse，解析Token获取的响应*/
	public static final String RESPONSE_TYPE_SIMPLE_TOKEN_RESOLVE = "SimpleTokenResolveResponse";
	
	
	/** response_type=SimpleSelfPageLoginHttpPostResponse，登录页面的post登录认证响应 */
	public static final String RESPONSE_TYPE_SIMPLE_SELF_PAGE_LOGIN_HTTPPOST = "SimpleSelfPageLoginHttpPostResponse";
	
	
	/**response_type=SimpleLocalCheckSSOStatusResponse，检查自身是否已经登录的响应*/
	public static final String RESPONSE_TYPE_SIMPLE_CHECKSSOSTATUS_LOCAL = "SimpleLocalCheckSSOStatusResponse";
	
	
	/**response_type=SimpleSSOLogutResponse，登出时的响应*/
	public static final String RESPONSE_TYPE_SIMPLE_SSOLOGOUT = "SimpleSSOLogutResponse";
	
	
	/** response_type=SamlAuthnResponse，SAMLResponse返回，多种请求方式 */
	public static final String RESPONSE_TYPE_SAML_AUTHNRESPONSE = "SamlAuthnResponse";
	
	/**response_type=SamlArcResolveHttpClientResponse，HTTPClient方式的Artifact解析响应 */
	public static final String REQUEST_TYPE_SAML_ARC_RESOLVE_RESPONSE_HTTPClient="SamlArcResolveHttpClientResponse";
	
	/**response_type=SamlArcResolveSOAP11Response，SOAP11方式的Artifact解析响应 */
    public static final String REQUEST_TYPE_SAML_ARC_RESOLVE_RESPONSE_SOAP11="SamlArcResolveSOAP11Response";
    
	/** 响应参数中的响应体 */
	public static final String RESPONSE_BODY_FLAG = "response_body";
	
	
	/** RelayState */
	public static final String RELAYSTATE_FLAG = "RelayState";
	
	/** queryString */
	public static final String QUREYSTRING_FLAG = "queryString";
		
	/** idp 所有关于如何使用的属性  */
	/** idp issuer 属性 */
	public static final String IDP_PROPERTIES_ISSUER = "idp.issuer";
	
	/** idp 登录Page 属性 */
	public static final String IDP_PROPERTIES_PAGE_LOGIN = "idp.page.login";
	
	/** idp 使用或的自动提交页面 属性 */
	public static final String IDP_PROPERTIES_PAGE_AUTO = "idp.page.autoSubmit";
	
	/** sp的所有关于binding的属性 */
	/** sp binding type post 属性 */
	public static final String SP_BINDINGS_TYPE_POST = "HTTPPost";
	
	/** sp binding type redirect 属性 */
	public static final String SP_BINDINGS_TYPE_Redirect = "HTTPRedirect";
	
	/** sp binding type soap11 属性 */
	public static final String SP_BINDINGS_TYPE_SOAP11 = "SOAP11";
	
	/** sp binding type httpclient 属性 */
	public static final String SP_BINDINGS_TYPE_HTTPCLIENT = "HTTPClient";
	
	/** SP SAML协议的模板路径 */
	public static final String SP_TEMPLATE_PATH = "/templates";	
	
	/** SP SAML协议的模板名称 AuthnRequestTemplate */
	public static final String SP_TEMPLATE_SAMLAUTHNREQUEST = "AuthnRequestTemplate.xml";	

	/** SP SAML协议的模板 $id$ */
	public static final String SP_TEMPLATE_SAMLAUTHNREQUEST_ID = "$id$";	
	
	/** SP SAML协议的模板 $issuer$ */
	public static final String SP_TEMPLATE_SAMLAUTHNREQUEST_ISSUSER = "$issuer$";		
	
	/** SP SAML协议的模板 $issueInstant$ */
	public static final String SP_TEMPLATE_SAMLAUTHNREQUEST_ISSUEINSTANT = "$issueInstant$";

	/**
	 * XML declaration version for the token response. It is a separate constant from
	 * RESPONSEXML_ROOT_VERVALUE, which also holds "1.0", so changing one leaves the other as is.
	 */
	public static final String RESPONSEXML_VERSION = "1.0";

	/**
	 * Root element name of the token response; the RESPONSEXML_ROOT_ names that follow are grouped
	 * with it by their shared prefix.
	 */
	public static final String RESPONSEXML_ROOT_NAME = "idsTokenResponse";

	public static final String RESPONSEXML_ROOT_TYPE = "type";

	/**
	 * Name of the version entry, whose value is given by RESPONSEXML_ROOT_VERVALUE.
	 */
	public static final String RESPONSEXML_ROOT_VERSION = "version";

	public static final String RESPONSEXML_ROOT_VERVALUE = "1.0";

	public static final String RESPONSEXML_ROOT_SCHEMA = "schema";

	/**
	 * responseHead forms one group with the HEAD_ names timestamp, sequence and idsTokenType.
	 * responseBody forms another with responseContent below.
	 */
	public static final String RESPONSEXML_HEAD_NAME = "responseHead";

	public static final String RESPONSEXML_HEAD_TIMESTAMP = "timestamp";

	public static final String RESPONSEXML_HEAD_SEQUENCE = "sequence";

	public static final String RESPONSEXML_HEAD_TOKEN_TYPE = "idsTokenType";

	/**
	 * Name of the result code entry; the two values defined for it are RESPONSEXML_CODE_SUCCESS
	 * and RESPONSEXML_CODE_FAIL.
	 */
	public static final String RESPONSEXML_CODE_NAME = "responseCode";

	public static final String RESPONSEXML_BODY_NAME = "responseBody";

	public static final String RESPONSEXML_BODY_CONTENT = "responseContent";

	/**
	 * The codes are Strings, not ints, so they must be compared with equals; "200" and "500"
	 * mirror HTTP status numbers but are plain text here.
	 */
	public static final String RESPONSEXML_CODE_SUCCESS = "200";

	/**
	 * Failure code "500", the only value besides "200" defined for responseCode in this class.
	 */
	public static final String RESPONSEXML_CODE_FAIL = "500";

	/**
	 * If passed as flagLength to StdIDGenerator.generateID, this gives 32 random bytes and so 64
	 * hex characters, since each byte becomes two digits.
	 */
	public static final int SAML_ID_LENGTH = 32;
	
	/**
	 * Set to 8, the same number as StdIDGenerator's defaultFlagLength, but the two are not linked,
	 * so changing one leaves the other unchanged.
	 */
	public static final int LASTTIME_DEFAULT = 8; 
	
	/**
	 * The separator "=" is a one-character String, so it can be concatenated or searched for as
	 * text.
	 */
	public static final String ATTRIBUTE_TOKEN = "=";
	public static final String ATTRIBUTE_TYPE_STRING = "xs:String";
	
	/**
	 * Attribute name for the user record as a whole; the ATTRIBUTE_ names after it name single
	 * fields of that user.
	 */
	public static final String ATTRIBUTE_IDSUSER = "idsUser";
	
	/**
	 * Holds the same value, "userName", as SSOConst.USERPROPS_USERNAME, but the two are separate
	 * constants, so editing one does not change the other.
	 */
	public static final String ATTRIBUTE_USERNAME = "userName";
	/**
	 * Uses the same camel-case spelling as the User property set through setNickName in
	 * UserCreator.
	 */
	public static final String ATTRIBUTE_NICKNAME = "nickName";
	public static final String ATTRIBUTE_TRUENAME = "trueName";
	public static final String ATTRIBUTE_EMAIL = "email";
	public static final String ATTRIBUTE_CREDITID = "creditID";
	public static final String ATTRIBUTE_GROUPNAME = "groupName";
	/**
	 * The attribute is named isActive, while the User setter used in UserCreator is setActived, so
	 * the attribute name and the property name are spelled differently.
	 */
	public static final String ATTRIBUTE_ISACTIVE = "isActive";
	public static final String ATTRIBUTE_TEL = "tel";
	public static final String ATTRIBUTE_MOBILE = "mobile";
	public static final String ATTRIBUTE_CORPNAME = "corpName";
	public static final String ATTRIBUTE_RELPERSON = "relPerson";
	public static final String ATTRIBUTE_FAX = "fax";
	
	/**
	 * caStr and desc close the attribute list; all these names are case-sensitive, so caStr keeps
	 * its capital S.
	 */
	public static final String ATTRIBUTE_CASTR = "caStr";
	public static final String ATTRIBUTE_DESC = "desc";
}
