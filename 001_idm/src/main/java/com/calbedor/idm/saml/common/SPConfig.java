package com.calbedor.idm.saml.common;

/**
 * 服务提供者(SP)在trsids-agent.properties中的配置项名称
 */
public class SPConfig {
	/** SSO类型, 缺省simpleToken */
	public static final String BASIC_SSO_TYPE = "sso.type";
	/** IDS的访问地址, 如 http://localhost:8080/ids */
	public static final String BASIC_SSO_IDS_URL = "sso.ids.url";
	/** 自动提交页面, 缺省/idsSPPages/sp.jsp */
	public static final String BASIC_PAGE_AUTOSUBMIT = "sso.page.autoSubmit";
	/** 受保护的资源, 缺省*.* */
	public static final String BASIC_RESOURCE_PROTECTED = "sso.resource.protected";
	/** 请求的发出方(issuer) */
	public static final String SSO_SAML2_CONFIG_ISSUER = "sso.saml2.issuer";
	/** 为true(缺省)时token交由IDS解析, 否则本地解析 */
	public static final String SSO_SIMPLETOKEN_SERCURITYMODE = "sso.simpleToken.securityMode";
}
