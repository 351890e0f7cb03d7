/*
 * Answers how a co-app is connected, based on its type string. The static checks take a raw type.
 * An instance wraps one CoApp, checks whether it uses proxy login and builds its open-login
 * callback URL.
 */
package com.calbedor.idm.model.coapp;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.UrlUtil;

import java.io.Serializable;

/**
 * 按协作应用的类型回答接入方式的问题.
 */
public class CoAppWrapper implements Serializable {

	private final CoApp coApp;

	public CoAppWrapper(CoApp coApp) {
		this.coApp = coApp;
	}

	/** 过滤器(Agent)方式接入; 未选类型时也按此方式 */
	public static boolean isFilterModeCoApp(String coAppType) {
		// A null or empty type counts as filter mode, so an app with no type set takes the agent
		// path.
		return StringHelper.isEmpty(coAppType) || CoApp.COAPP_TYPE_AGENT.equals(coAppType);
	}

	public static boolean isSimpleP3PModeCoApp(String coAppType) {
		return CoApp.COAPP_TYPE_SIMPLE_P3P.equals(coAppType);
	}

	/** 联合认证的客户端: 另一个IDS或第三方OAuth2客户端 */
	public static boolean isFederatedClient(String coAppType) {
		return CoApp.COAPP_TYPE_FEDERATED_IDS.equals(coAppType) || CoApp.COAPP_TYPE_FEDERATED_THIRD_CLIENT.equals(coAppType);
	}

	public boolean isProxyLoginCoApp() {
		String type = coApp.getCoAppType();
		// Three distinct proxy-login types count here; any other value, including null, gives
		// false.
		return CoApp.COAPP_TYPE_PROXYLOGIN.equals(type) || CoApp.COAPP_TYPE_PROXYLOGIN_DES_ENCRYPT.equals(type)
				|| CoApp.COAPP_TYPE_PROXYLOGIN_SIMPLE.equals(type);
	}

	/** 联合认证的另一个IDS接收授权码的地址: 其开放登录服务, regFrom为它给本IDS起的站点名 */
	public String buildCallBackUrl(String siteName) {
		String baseUrl = StringHelper.avoidNull(coApp.getBaseUrl());
		// Only one trailing slash is dropped, so the joined path has a single slash: base "a/b/"
		// gives "a/b/service?idsServiceType=...".
		if (baseUrl.endsWith("/")) {
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}
		// siteName goes through UrlUtil.encode before it becomes the regFrom query value.
		return baseUrl + "/service?idsServiceType=openAuthLogin&regFrom=" + UrlUtil.encode(siteName);
	}
}
