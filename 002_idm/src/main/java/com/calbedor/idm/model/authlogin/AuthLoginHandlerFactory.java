/*
 * Chooses the handler for automatic third-party login by type. Only appServer is supported; its
 * handler reads the container's authenticated user and looks it up by name in a user source. It
 * then logs that user into the SSO session without a password.
 */
package com.calbedor.idm.model.authlogin;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.NoPasswordAuthnRequest;
import com.calbedor.idm.model.session.ISSOSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 按认证方式(sys.third.auto.auth.login.type的一项)取自动认证登录的处理器.
 */
public class AuthLoginHandlerFactory {

	private static final Logger LOG = Logger.getLogger(AuthLoginHandlerFactory.class);

	/** 支持appServer: 由应用服务器(容器)认证的用户; 其它方式返回null */
	public static IAuthLoginHandler getAuthLoginHandler(IdentityServer server, String type) {
		// Any other type yields null, so callers must check the result.
		if ("appServer".equals(type)) {
			return new AppServerAuthLoginHandler(server.getModelService());
		}
		LOG.warn("unsupported auth login type [" + type + "]");
		return null;
	}

	static class AppServerAuthLoginHandler implements IAuthLoginHandler {

		private final IDSContext idsCtx;

		AppServerAuthLoginHandler(IDSContext idsCtx) {
			this.idsCtx = idsCtx;
		}

		public String getUserPrincipalName(HttpServletRequest request, HttpServletResponse response) {
			// Per the servlet API, null when the container has not authenticated the request.
			return request.getRemoteUser();
		}

		public User findUserByUserPrincipalName(String userPrincipalName, String sourceName) throws IdMException {
			return idsCtx.getUserManager().findByName(userPrincipalName, sourceName);
		}

		public void login(ISSOSession ssoSession, User user, String clientIP) throws IdMException {
			// A NoPasswordAuthnRequest skips IdMAuthenticator's password check; the destination is
			// "ids" and the login is bound to the given SSO session id.
			idsCtx.getLoginController().login(new NoPasswordAuthnRequest("userName", user.getUserName(),
					user.getSourceName(), "ids", clientIP, null), ssoSession.getId(), null);
		}
	}
}
