/*
 * Supplies the concrete login steps that GlobalLoginServletBase's request handling calls:
 * certificate login, username/password login, and lookup of the global SSO session id. Both login
 * paths get the IDSContext from the inherited idsServer and build an authentication request that
 * carries the client address. That address is resolved through the server's configured
 * original-client-IP header. Each path attaches the live servlet request under "httpRequest" and
 * passes the request to the context's login controller together with both session ids, letting any
 * IdMException reach the caller.
 */
package com.calbedor.idm.admin.servlet;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.AuthnRequestHelper;
import com.calbedor.idm.model.auth.request.CAAuthnRequest;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;
import com.calbedor.idm.util.RequestUtil;

import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GlobalLoginServlet extends GlobalLoginServletBase
{
	private static final long serialVersionUID = 1L;
	/**
	 * Key under which the raw HttpServletRequest is attached to each authentication request, so
	 * login handlers behind the controller can read it.
	 */
	private static final String SYS_HTTP_SERVLET_REQUEST_TOKEN = "httpRequest";

	protected boolean loginByCA(HttpServletRequest req, String coAppName,
			String coSessionId, String sessionId) throws IdMException {
		IDSContext idsCtx = idsServer.getModelService();
		// The Servlet-standard attribute holds the client certificate chain, and only its first
		// certificate is used for the login.
		X509Certificate[] certs = (X509Certificate[]) req
				.getAttribute("javax.servlet.request.X509Certificate");
		CAAuthnRequest request = new CAAuthnRequest(certs[0],
				"ids_internal", coAppName, RequestUtil
						.getRemoteAddr(req, idsCtx.getServer()
								.getOriginalClientIPHttpHeaderToken()));
		request.addExtraData(SYS_HTTP_SERVLET_REQUEST_TOKEN, req);
		// The controller takes the global session id before the co-app session id, the reverse of
		// this method's parameter order.
		return idsCtx.getLoginController().login(request, sessionId,
				coSessionId);
	}

	protected boolean login(HttpServletRequest req, String coAppName,
			String coSessionId, String sessionId, String userName,
			String passwd) throws IdMException {
		IDSContext idsCtx = idsServer.getModelService();
		String sourceName = RequestUtil.getParameterSafe(req, "sourceName");
		String loginType = RequestUtil.getParameterSafe(req, "loginType");
		String loginKey = RequestUtil.getParameterSafe(req, "loginKey");

		// The controller's multi-login setting is passed into the request builder.
		boolean allowMutilLogin = idsCtx.getLoginController()
				.multiLoginAllowed();
		SimpleAuthnRequest request = AuthnRequestHelper
				.buildSimpleAuthnRequest(
						allowMutilLogin,
						loginType,
						loginKey,
						userName,
						passwd,
						sourceName,
						coAppName,
						RequestUtil.getRemoteAddr(req, idsCtx.getServer()
								.getOriginalClientIPHttpHeaderToken()));
		request.addExtraData(SYS_HTTP_SERVLET_REQUEST_TOKEN, req);
		return idsCtx.getLoginController().login(request, sessionId, coSessionId);
	}

	protected String getGlobalSessionId(HttpServletRequest req, HttpServletResponse resp) {
		IDSContext idsCtx = idsServer.getModelService();
        // The id comes from the SSO session that the session manager resolves for this
        // request/response pair.
        return idsCtx.getSSOSessionManager().getSSOSession(req, resp).getId();
	}

}
