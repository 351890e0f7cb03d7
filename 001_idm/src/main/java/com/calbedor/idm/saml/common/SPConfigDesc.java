/*
 * Display text for SPConfig items, shown on the configuration check page.
 */
package com.calbedor.idm.saml.common;

/**
 * SPConfig中配置项的说明, 供配置检查页面显示
 */
public class SPConfigDesc {
	public static final String BASIC_SSO_IDS_URL = "IDS的访问地址(如http://localhost:8080/ids)，SSO API请求发往该地址下的/service。";
}
