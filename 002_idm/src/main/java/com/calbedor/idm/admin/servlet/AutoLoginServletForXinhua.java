/*
 * Variant of the auto-login flow that reads the user name and password from Base64-encoded request
 * parameters instead of request attributes, and builds a SimpleAuthnRequest directly without the
 * login type and login key. Otherwise it follows the base class's steps: password login, AD-token
 * fallback, then cookie upkeep. Unlike the base class, it redirects to the decoded surl value as
 * it stands, without passing it through LoginServletBase.coAppSafeUrl.
 */
package com.calbedor.idm.admin.servlet;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.ad.impl.ADTokenGenerator;
import com.calbedor.idm.model.auth.request.ADTokenAuthnRequest;
import com.calbedor.idm.model.auth.request.IAuthnRequest;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;
import com.calbedor.idm.util.CookieHelper;
import com.calbedor.idm.util.LoginEncoder;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AutoLoginServletForXinhua extends AutoLoginServletBase {
	private static final Logger LOG = Logger.getLogger(AutoLoginServletForXinhua.class);
	private static final long serialVersionUID = 1L;
	
	/**
	 * Replaces the whole inherited doGet and reuses only decry, getSSOSessionId and the idsServer
	 * field set by the inherited init.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException {
	    // print request info
	    if (LOG.isDebugEnabled()) {LOG.debug(RequestUtil.getRequestInfo(req));}

		if (!idsServer.isRunning()) {
			resp.sendRedirect(req.getContextPath() + "/admin/halt.jsp");
			return;
		}
		
		String encryCoAppName = req.getParameter("coAppName");
		String encryCoSessId = req.getParameter("coSessionId");
		String coAppName = decry(encryCoAppName);
		String coSessionId = decry(encryCoSessId);
		String encrySuccessUrl = req.getParameter("surl");
		
		boolean bLogged = false;
		
		// get global session & info
		String gSessionId = getSSOSessionId(req, resp);
		// user name and password come as encoded request parameters
		String userName = RequestUtil.getParameterAndTrim(req, "ckUser");
		String passwd = RequestUtil.getParameterAndTrim(req, "ckPwd");
		// Trimming happens before decoding, so it applies to the encoded text rather than to the
		// decoded name or password; the emptiness check on userName below sees the decoded value.
		userName = decry(userName);
		passwd = decry(passwd);
		// The source name is read from the parameters without decoding, and it defaults to
		// ids_internal when empty.
		String sourceName = RequestUtil.getParameterAndTrim(req, "ckSource");
		if (StringHelper.isEmpty(sourceName)) {
			sourceName = "ids_internal";
		}
		
		if (!StringHelper.isEmpty(userName)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("(app, coSessId, gSessId, user, pwd)="
						+ coAppName + ", " + coSessionId + ", " + gSessionId + ", " +
						userName + ", " + "******");
			}
			// login with auto-login cookie
			try {
				// Calling the constructor directly means the multi-login flag, login type and
				// login key that the base class passes play no part in this request.
				SimpleAuthnRequest authRequest = new SimpleAuthnRequest(
						userName, passwd, sourceName, coAppName, RequestUtil.getRemoteAddr(req, idsServer.getOriginalClientIPHttpHeaderToken()));
				
				bLogged = idsServer.getModelService().getLoginController().
					login(authRequest, gSessionId, coSessionId);
			} catch (IdMException e) {
				 LOG.error("login failed! gSessId=" + gSessionId + ", user=" + userName + ", app=" + coAppName, e);
			}
			
			if (bLogged) {
				// plant auto login cookie
				String alInfo = LoginEncoder.encodeInfo(userName, passwd);
				this.idsServer.plantAutoLoginCookie(req, resp, 
						alInfo, sourceName, 
						864000);
			}
		}
		
		// The AD token still comes from a request attribute, unlike the credentials above.
		String adToken = RequestUtil.getAttributeAsTrimStr(req, "ckADToken");
		if (!bLogged && !StringHelper.isEmpty(adToken)) {
			// login with ad token
			try {
				String[] tokenInfos = ADTokenGenerator.parse(adToken);
				if (LOG.isDebugEnabled()) LOG.debug("token="+adToken+",infos="+tokenInfos);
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
			
			if (!bLogged) {
				// remove ad-token when login failed
				CookieHelper ckHelper = new CookieHelper(req, resp);
				ckHelper.removeCookie("com.calbedor.idm.adtoken");
			}
		}
		
		if (bLogged) {
			// The decoded success URL is used for the redirect as it is, with no co-app lookup.
			String toUrl = decry(encrySuccessUrl);
			
			if (LOG.isDebugEnabled()) LOG.debug("SSO login OK! go to "+toUrl);
			resp.sendRedirect(toUrl);
			return;
		} else {
			idsServer.clearAutoLoginCookie(req, resp);
			LOG.warn("Login with auto login cookie fail, so clear auto login cookie");
			String toUrl = decry(encrySuccessUrl);
			
			if (LOG.isDebugEnabled()) LOG.debug("SSO login fail! go to "+toUrl);
	        resp.sendRedirect(toUrl);
	        return;
		}
	}
}
