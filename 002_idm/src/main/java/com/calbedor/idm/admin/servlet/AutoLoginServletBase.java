/*
 * Handles an auto-login request: after a running-server check, it Base64-decodes the co-app name,
 * co-app session id and success URL from request parameters. It then tries a user name/password
 * login from request attributes and, if that fails, a login with an AD token attribute. Both
 * attempts go through the shared login controller against the global SSO session id that
 * getSSOSessionId supplies, and subclasses may override that method. A successful password login
 * replants the auto-login cookie, a failed AD-token login removes the AD-token cookie, and an
 * overall failure clears the auto-login cookie. Either way the client is redirected to the success
 * URL as passed through LoginServletBase.coAppSafeUrl for the named co-app.
 */
package com.calbedor.idm.admin.servlet;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.ad.impl.ADTokenGenerator;
import com.calbedor.idm.model.auth.request.ADTokenAuthnRequest;
import com.calbedor.idm.model.auth.request.AuthnRequestHelper;
import com.calbedor.idm.model.auth.request.IAuthnRequest;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.CookieHelper;
import com.calbedor.idm.util.LoginEncoder;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

abstract public class AutoLoginServletBase extends HttpServlet {
	private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(AutoLoginServlet.class);
    
    // server holder
    protected IdentityServer idsServer;

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException {
	    // print request info
	    if (LOG.isDebugEnabled()) {LOG.debug(RequestUtil.getRequestInfo(req));}

	    // When the identity server is not running, the request ends with a redirect to the halt
	    // page and no login is tried.
	    if (!idsServer.isRunning()) {
			resp.sendRedirect(req.getContextPath() + "/admin/halt.jsp");
			return;
		}
	    
		String encryCoAppName = req.getParameter("coAppName");
		String encryCoSessId = req.getParameter("coSessionId");
		// The co-app name and session id arrive Base64-encoded, and the decoded values identify
		// the application and its local session in the login calls below.
		String coAppName = decry(encryCoAppName);
		String coSessionId = decry(encryCoSessId);
		String encrySuccessUrl = req.getParameter("surl");
		
		boolean bLogged = false;
		
		// get global session & info
		String gSessionId = getSSOSessionId(req, resp);
		// Credentials are read from request attributes rather than parameters, so they must be set
		// on the request before this servlet runs; the helper trims each value.
		String userName = RequestUtil.getAttributeAsTrimStr(req, "ckUser");
		String passwd = RequestUtil.getAttributeAsTrimStr(req, "ckPwd");
		String sourceName = RequestUtil.getAttributeAsTrimStr(req, "ckSource");
		
		boolean isAllowMultiLoginType = idsServer.getModelService().
				getLoginController().multiLoginAllowed();
		String loginType = RequestUtil.getAttributeAsTrimStr(req, "ckLoginType");
		String loginKey = RequestUtil.getAttributeAsTrimStr(req, "ckLoginKey");
		
		// A missing source name falls back to ids_internal, which is also the source stored with
		// the replanted cookie.
		if (StringHelper.isEmpty(sourceName)) {
			sourceName = "ids_internal";
		}
		
		// The password attempt runs only when a user name is present; an IdMException is logged
		// and leaves bLogged false, so the AD-token path below can still run.
		if (!StringHelper.isEmpty(userName)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("(app, coSessId, gSessId, user, pwd)="
						+ coAppName + ", " + coSessionId + ", " + gSessionId + ", " +
						userName + ", " + "******");
			}
			// login with auto-login cookie
			try {
				SimpleAuthnRequest authRequest = AuthnRequestHelper.
						buildSimpleAuthnRequest(isAllowMultiLoginType, loginType, loginKey,
								userName, passwd, sourceName, coAppName, 
								RequestUtil.getRemoteAddr(req, idsServer.getOriginalClientIPHttpHeaderToken()));
				
				bLogged = idsServer.getModelService().getLoginController().
					login(authRequest, gSessionId, coSessionId);
			} catch (IdMException e) {
				 LOG.error("login failed! gSessId=" + gSessionId + ", user=" + userName + ", app=" + coAppName, e);
			}
			
			if (bLogged) {
				// plant auto login cookie
				String alInfo = LoginEncoder.encodeInfo(userName, passwd);
				// On success the user name and password are encoded again into the auto-login
				// cookie together with the source name.
				this.idsServer.plantAutoLoginCookie(req, resp, 
						alInfo, sourceName, 
						864000);
			}
		}
		
		String adToken = RequestUtil.getAttributeAsTrimStr(req, "ckADToken");
		// The AD token is tried only when the password login did not succeed, so a successful
		// password login takes precedence over any token.
		if (!bLogged && !StringHelper.isEmpty(adToken)) {
			// login with ad token
			try {
				String[] tokenInfos = ADTokenGenerator.parse(adToken);
				if (LOG.isDebugEnabled()) LOG.debug("token="+adToken+",infos="+tokenInfos);
				// A null result from ADTokenGenerator.parse means no login is tried and bLogged
				// stays false; otherwise the third parsed element becomes the second argument of
				// the token request.
				if (tokenInfos != null) {
					IAuthnRequest authRequest = new ADTokenAuthnRequest(adToken, 
	        				tokenInfos[2], coAppName, 
	        				RequestUtil.getRemoteAddr(req, idsServer.getOriginalClientIPHttpHeaderToken()));	
					bLogged = idsServer.getModelService().getLoginController().
							login(authRequest, gSessionId, coSessionId);
				}
			} catch (IdMException e) {
				LOG.error("login failed! gSessId=" + gSessionId + ", token=" + adToken + ", app=" + coAppName, e);
			}
			
			// The adtoken cookie is removed after any failure here, whether parse returned null,
			// login returned false or login threw.
			if (!bLogged) {
				// remove ad-token when login failed
				CookieHelper ckHelper = new CookieHelper(req, resp);
				ckHelper.removeCookie("com.calbedor.idm.adtoken");
			}
		}
		
		// Both outcomes redirect to the same coAppSafeUrl result; failure only adds the clearing
		// of the auto-login cookie first.
		if (bLogged) {
			String toUrl = LoginServletBase.coAppSafeUrl(decry(encrySuccessUrl),
					idsServer.getModelService().getCoAppManager().findCoAppByName(coAppName));
			
			if (LOG.isDebugEnabled()) LOG.debug("SSO login OK! go to "+toUrl);
			resp.sendRedirect(toUrl);
			return;
		} else {
			idsServer.clearAutoLoginCookie(req, resp);
			LOG.warn("Login with auto login cookie fail, so clear auto login cookie");
			
			String toUrl = LoginServletBase.coAppSafeUrl(decry(encrySuccessUrl),
					idsServer.getModelService().getCoAppManager().findCoAppByName(coAppName));
			
			if (LOG.isDebugEnabled()) LOG.debug("SSO login fail! go to "+toUrl);
	        resp.sendRedirect(toUrl);
	        return;
		}
    }
    
	private String getFailUrl(String ctx, String encryCoAppName,
			String encryCoSessId, String successUrl, String ssoSessionId) {
		StringBuffer sb = new StringBuffer(256);
		sb.append(ctx).append("/globalLoginPage.jsp");
		
		sb.append("?").append("coAppName").append("=").append(encryCoAppName);
		sb.append("&").append("coSessionId").append("=").append(encryCoSessId);
		sb.append("&").append("surl").append("=").append(successUrl);
		sb.append("&").append("gSessionId").append("=").append(ssoSessionId);
		
		return sb.toString();
	}

	/**
	 * POST requests are handled exactly like GET.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException {
	    doGet(req, resp);
	}
	
	/**
	 * The IdentityServer comes from the servlet context attribute idmServer, so it must be stored
	 * there before this servlet is initialised; doGet dereferences it on every request.
	 */
	public void init(ServletConfig sc) throws ServletException {
        super.init(sc);
        this.idsServer = (IdentityServer)getServletContext().getAttribute("idmServer");
        LOG.info("idsServer=" + idsServer);
    }
	
	/**
	 * Decoding is plain Base64 through Base64Util, with no key involved.
	 */
	protected String decry(String decryptStr) {
		return Base64Util.decode(decryptStr);
	}
	
	/**
	 * get global session id 
	 */
	public String getSSOSessionId(HttpServletRequest request, HttpServletResponse response) {
		// Delegates to the server's own lookup; AutoLoginServletV2 overrides this to go through
		// the SSO session manager instead.
		return idsServer.getSSOSessionId(request, response);
	}
}
