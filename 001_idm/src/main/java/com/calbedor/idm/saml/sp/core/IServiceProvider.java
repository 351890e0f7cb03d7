/*
 * Service provider contract: configuration through IConfig, a start/stop lifecycle reported by
 * isStarted, the IdP address, the auto-submit page and co-app name, and the transporter and client
 * protocol managers.
 */
package com.calbedor.idm.saml.sp.core;

import com.calbedor.idm.common.IConfig;
import com.calbedor.idm.saml.protocol.IClientProtocolManager;
import com.calbedor.idm.saml.sp.transporter.ITransporterManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 协作应用一侧的SSO服务提供者(SP)
 */
public interface IServiceProvider {

	IConfig getConfig();

	void setConfig(IConfig config);

	void start();

	void stop();

	boolean isStarted();

	/** IDP(即IDS)接收SSO API请求的地址 */
	String getIDPUrl();

	String getAutoSubmitPage();

	String getCoAppName();

	ITransporterManager getTransporterManager();

	IClientProtocolManager getClientProtocolManager();

	boolean useActor();

	boolean isFirstTimeCheckSSOLogin(HttpServletRequest request, HttpServletResponse response);
}
