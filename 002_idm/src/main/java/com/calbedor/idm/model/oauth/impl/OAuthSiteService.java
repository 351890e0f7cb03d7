/*
 * Finds OAuth sites and third-party user mappings in the database and runs both legs of an OAuth
 * login for one site. authorization creates a handler named by the global setting for that site,
 * falling back to IDSOAuth2Handler. Without a code parameter the handler starts authorization;
 * with one, the handler turns the code into an access token. The token's user must be mapped to an
 * IDS account under "siteName-userId". The token details are then copied into the OAuthInfo, the
 * SSO session held in that OAuthInfo is logged in as the mapped user, and the browser is
 * redirected to the admin login page.
 */
package com.calbedor.idm.model.oauth.impl;

import com.calbedor.idm.data.bo.OAuthAccessToken;
import com.calbedor.idm.data.bo.OAuthInfo;
import com.calbedor.idm.data.bo.OpenAuthSite;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserMapping;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.exception.auth.OAuthException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.oauth.IOAuthSiteService;
import com.calbedor.idm.model.oauth.IOpenAuthHandler;
import com.calbedor.idm.util.ClassUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 开放授权站点存于数据库; 站点的处理类由全局配置sys.oauth.handler.站点名指定, 默认为IDSOAuth2Handler.
 */
public class OAuthSiteService implements IOAuthSiteService {

	private final IDSContext idsCtx;

	public OAuthSiteService(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public OpenAuthSite get(String siteName) throws IdMException {
		// Matches on the site's name column.
		return idsCtx.getDbAccessor().findObj(OpenAuthSite.class, "name", siteName);
	}

	public void authorization(HttpServletRequest request, HttpServletResponse response, OAuthInfo oAuthInfo,
			OpenAuthSite site) throws IdMException {
		// A new handler is created by class name on every call, so the instance that prepares
		// authorization is not the one that handles the callback.
		IOpenAuthHandler handler = (IOpenAuthHandler) ClassUtil.getInstanceByClassName(idsCtx.getGlobalConfigMgr()
				.getConfigValue("sys.oauth.handler." + site.getName(), "com.calbedor.idm.model.oauth.impl.IDSOAuth2Handler"));
		// An absent or empty code parameter means this is the first leg, before the browser has
		// visited the site.
		if (StringHelper.isEmpty(request.getParameter("code"))) {
			handler.prepareAuth(request, response, oAuthInfo, site);
		} else {
			OAuthAccessToken token = handler.authorization(request, response, oAuthInfo, site);
			// 站点账号记入会话的OAuthInfo; 会话以绑定(站点名-uid)的IDS用户登录, 回到登录页
			UserMapping userMapping = getIdsUserMappings(site.getName() + "-" + token.getUserId());
			if (userMapping == null) {
				throw new IdMException(15, "账号[" + token.getUserId() + "]未做过绑定无法登陆！");
			}
			// The IDS user is looked up by the mapping's proxy login user name under the source
			// "ids_internal".
			User user = idsCtx.getServiceContext().getUserService().findByName(userMapping.getProxyLoginUserNameValue(), "ids_internal");
			oAuthInfo.setAccessToken(token.getAccessToken());
			oAuthInfo.setAccessTokenSecret(token.getAccessTokenSecret());
			oAuthInfo.setOauthUserId(token.getUserId());
			oAuthInfo.setOauthDisplayName(token.getNickName());
			oAuthInfo.setSessionType(OAuthInfo.SESSION_TYPE_LOGINED);
			// The last-modified time is now; the expiry comes from the manager's setting for a
			// logged-in session.
			oAuthInfo.setTokenLastModifiedTime(System.currentTimeMillis());
			oAuthInfo.setTokenExpiryTime(idsCtx.getOAuthInfoManager().getExpiryTimeAsMillis(OAuthInfo.SESSION_TYPE_LOGINED));
			// Logs in the SSO session whose id the OAuthInfo already holds, using the request's
			// remote address.
			idsCtx.getSSOSessionManager().loginIDS(oAuthInfo.getSsoSessionId(), user.getUserName(), request.getRemoteAddr(),
					user.getSourceName(), user);
			try {
				response.sendRedirect(request.getContextPath() + "/admin/login.jsp");
			} catch (IOException e) {
				// By this point the login has already happened; only the redirect failure is
				// reported, under the key can_not_redirect.
				throw new OAuthException("can_not_redirect", e);
			}
		}
	}

	public UserMapping getIdsUserMappings(String thirdUserName) throws IdMException {
		// Mapping rows are found by their userName column, which holds the site-prefixed
		// third-party id built in authorization.
		return idsCtx.getDbAccessor().findObj(UserMapping.class, "userName", thirdUserName);
	}
}
