/*
 * Routes an open-authorization login request to the site it names and starts that site's
 * authorization flow. The service method reads the site key "regFrom" from the request and looks
 * up the matching site. It then finds the OAuth info stored for that site and the caller's SSO
 * session, and passes both to the site service. Every failure along the way ends in a
 * ServletException whose message is a fixed key or names the site.
 */
package com.calbedor.idm.admin.service.hanlder.impl;

import com.calbedor.idm.admin.service.hanlder.IServiceHandler;
import com.calbedor.idm.data.bo.OAuthInfo;
import com.calbedor.idm.data.bo.OpenAuthSite;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.exception.auth.OAuthException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 此类提供通用开放授权登录服务，根据请求参数regFrom判断用户选择哪种开放登录授权，例如QQ登录。
 */
public class OpenAuthLoginServiceHandler implements IServiceHandler {

	/**
	 * Set once in the constructor; supplies the server (SSO session), the service context (site
	 * service) and the OAuth info manager.
	 */
	private IDSContext idsCtx;

	private static final Logger logger = Logger.getLogger(OpenAuthLoginServiceHandler.class);

	public OpenAuthLoginServiceHandler(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public Object getManagedInstance() {
		return null;
	}

	public String getStatus() {
		return null;
	}

	/**
	 * 提供通用开放授权登录服务，根据regFrom请求参数或请求属性来具体处理授权登录
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ISSOSession ssoSession = idsCtx.getServer().getSSOSession(request, response);
		// The request parameter wins over the request attribute, so a handler that presets the
		// attribute is overridden when the client also sends regFrom, e.g. parameter "X" plus
		// attribute "QQ" resolves to "X".
		String regFrom = RequestUtil.getParameterAndTrim(request, "regFrom");
		if (StringHelper.isEmpty(regFrom)) {
			logger.debug("get regFrom[" + regFrom + "] from request parameter is empty.");
			regFrom = (String) request.getAttribute("regFrom");
		}
		if (StringHelper.isEmpty(regFrom)) {
			logger.error("get open auth login service parameter regFrom[" + regFrom + "] is empty, can not request authorization!");
			throw new ServletException("can_not_get_open_auth_site");
		}
		OpenAuthSite site = null;
		try {
			// A lookup exception is only logged here, so both a failed and an empty lookup fall
			// through to the null check and give the same "can_not_get_open_auth_site" error.
			site = idsCtx.getServiceContext().getOAuthSiteService().get(regFrom);
		} catch (IdMException e) {
			logger.error("run error while find OpenAuthSite by regFrom[" + regFrom + "]", e);
		}
		if (site == null) {
			logger.error("get openAuthSite is null by regFrom[" + regFrom + "], can not request authorization!");
			throw new ServletException("can_not_get_open_auth_site");
		}
		OAuthInfo oAuthInfo = null;
		try {
			// OAuth info is keyed by site key plus SSO session id, so the current session must
			// already hold info for this site or the request stops below.
			oAuthInfo = idsCtx.getOAuthInfoManager().find(regFrom, ssoSession.getId());
		} catch (IdMException e) {
			logger.error("get error while find oAuthInfo[" + oAuthInfo + "] by ssoSessionId[" + ssoSession.getId() + "], regFrom[" + regFrom + "]", e);
			throw new ServletException("can_not_get_oauth_info", e);
		}
		if (oAuthInfo == null) {
			logger.error("get oAuthInfo is null by ssoSessionId[" + ssoSession.getId() + "], regFrom[" + regFrom + "], can not pass authentication!");
			throw new ServletException("can_not_get_oauth_info");
		}
		try {
			// The site service receives the live request and response and drives the authorization
			// exchange itself. Both exception types are wrapped the same way, with the site name
			// in the message.
			idsCtx.getServiceContext().getOAuthSiteService().authorization(request, response, oAuthInfo, site);
			logger.debug("success request authorization from site[" + site + "] by oAuthInfo[" + oAuthInfo + "]");
		} catch (OAuthException e) {
			logger.error("run error while authorization from site[" + site + "] by oAuthInfo[" + oAuthInfo + "]: ", e);
			throw new ServletException("run error while authorization from site[" + site.getName() + "]: ", e);
		} catch (IdMException e) {
			logger.error("run error while authorization from site[" + site + "] by oAuthInfo[" + oAuthInfo + "]: ", e);
			throw new ServletException("run error while authorization from site[" + site.getName() + "]: ", e);
		}
	}

	public void start() {
	}

	public void stop() {
	}

}
