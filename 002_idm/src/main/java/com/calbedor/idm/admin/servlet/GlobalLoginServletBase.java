/*
 * Handles a global SSO login submission. It decodes the co-app name, co-app session id and global
 * session id from request parameters, then finds or creates the SSO session. It authenticates
 * either by client certificate or by verify code plus username/password, through the subclass's
 * abstract login methods. On success it may plant a same-domain cookie, then redirects to the
 * success URL. On failure it maps specific error codes to error pages, to the CA login page, or to
 * the global login page with the failure details. POST is handled exactly like GET, and idsServer
 * must be set by init before any request.
 */
package com.calbedor.idm.admin.servlet;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.LoginEncoder;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public abstract class GlobalLoginServletBase extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(GlobalLoginServlet.class);
	/**
	 * Read in init from the "idmServer" servlet context attribute; it stays null if that attribute
	 * is absent.
	 */
	protected IdentityServer idsServer;

	/**
	 * True only for error code 1052, which routes to the password-check page with the typed
	 * userName.
	 */
	private boolean isPwdWeakForNormalUser(int errCode) {
		boolean flag = false;
		if((errCode == 1052)){
			flag = true;
		}
		return flag;
	}
	
	/**
	 * Returns false only for the exact name "ids"; a null name yields true.
	 */
	private boolean notIDSCoApp(String coAppName){
		if("ids".equals(coAppName)){
			return false;
		}else{
			return true;
		}
	}
	/**
	 * Both comparisons use literal receivers, so null arguments simply yield false.
	 */
	private boolean isIDSCoAppSumitCA(String coAppName, String submitCA) {
		if("ids".equals(coAppName) && "true".equals(submitCA)){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Uses '&' if uri already has a '?' after its first character, otherwise '?'; e.g.
	 * "/ca/login?x=1" becomes "/ca/login?x=1&coAppName=...". The values are appended unchanged, so
	 * callers pass them in their encoded form.
	 */
	private String globalLoginUrl(String uri, String encryGlobalSessId, String encryCoAppName, String encryCoSessId, String encrySuccessUrl, String encryUserName) {
        StringBuffer sb = new StringBuffer(256);
        sb.append(uri).append(uri.indexOf('\u003f') > 0 ? '\u0026' : '?');
        sb.append("coAppName").append('\u003d').append(encryCoAppName);
        sb.append("&coSessionId").append('\u003d').append(encryCoSessId);
        sb.append("&gSessionId").append('\u003d').append(encryGlobalSessId);
        sb.append("&surl").append('\u003d').append(encrySuccessUrl);
        sb.append("&encryUserName").append('\u003d').append(encryUserName);
        return sb.toString();
    }
	/**
	 * True for codes 1043 and 1045, which share the same error-page routing in both the CA and
	 * password paths.
	 */
	private boolean isPwdWeakAndError(int errCode) {
		boolean flag = false;
		if((errCode==1043)||(errCode==1045)){
			flag = true;
		}
		return flag;
	}
	
	private String buildSuccessUrl(String succUrl, String gSessionId) {
		StringBuffer sb = new StringBuffer(256);
		sb.append(succUrl);
		sb.append(succUrl.indexOf('\u003f') > 0 ? '\u0026' : '?');
		sb.append("com.calbedor.idm.gSessionId").append('\u003d').append(
				gSessionId);
		return sb.toString();
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		// The encoding must be set before any parameter is read, because the container ignores it
		// once parameters have been parsed.
		req.setCharacterEncoding(idsServer.getEncoding());
		
		// serverActived has already redirected to the halt page when it returns false, so nothing
		// more may be written.
		if (!serverActived(req, resp))
			return;
		String encryCoAppName = RequestUtil.getParameterSafe(req, "coAppName");
		String encryCoSessId = RequestUtil.getParameterSafe(req, "coSessionId");
		String encryGlobalSessId = RequestUtil.getParameterSafe(req, "gSessionId");
		
		String sourceName = RequestUtil.getParameterSafe(req, "sourceName");
		
		// The encoded forms are kept for rebuilding the failure and CA-login URLs; the decoded
		// ones drive session lookup and login.
		String coAppName = decry(encryCoAppName);
		String coSessionId = decry(encryCoSessId);
		String gSessionId = decry(encryGlobalSessId);
		
		// surl stays in its encoded form and is passed on to error pages; it is decoded only in
		// getLoginOkReturnUrl.
		String encrySuccessUrl = req.getParameter("surl");
		String submitCA = RequestUtil.getParameterAndTrim(req, "submitCA");
		IDSContext idsCtx = idsServer.getModelService();
		boolean bLogged = false;
		int errCode = 0;
		String errMessage = "";
		if (LOG.isDebugEnabled()) {
			LOG.debug("coAppName=" + coAppName + ", coSessId=" + coSessionId + ", gSessId=" + gSessionId);
		}
		
		// When no session matches, a new one is created and gSessionId is replaced, so login and
		// cookies use the new id, while encryGlobalSessId still holds the submitted value for
		// failure URLs.
		ISSOSession ssoSession = idsCtx.getSSOSessionManager().findSSOSession(gSessionId);
		if (ssoSession == null) {
			LOG.warn("Can not find ssoSession by gSessionId[" + gSessionId
					+ "], so create a new SSOSession");
			ssoSession = idsServer.getSSOSession(req, resp, true);
			gSessionId = ssoSession.getId();
		}
		
		String userName = RequestUtil.getParameterAndTrim(req, "userName");
		String loginKey = RequestUtil.getParameterAndTrim(req, "loginKey");
		String passwd = req.getParameter("password");
		
		boolean useCA = false;
		// The CA path is possible only when the server has CA support and the CA component
		// recognises this request as a certificate request.
		if (idsServer.hasCA()) {
			useCA = idsCtx.getCAAuther().isCAReq(req);
			LOG.debug("useCA: " + useCA);
		}
		boolean idsCoAppSubmitCA = isIDSCoAppSumitCA(coAppName, submitCA);
		// Certificate login is used for any co-app other than "ids", and for "ids" only when
		// submitCA is "true"; e.g. coAppName "ids" without submitCA goes to the password path even
		// when a certificate is present.
		if (useCA && (notIDSCoApp(coAppName) || idsCoAppSubmitCA)) {
			try {
				bLogged = loginByCA(req, coAppName, coSessionId, gSessionId);
				LOG.info("Login by CA with gSessionId:" + gSessionId
						+ " with coApp: " + coAppName + 
						" : " + bLogged);
			} catch (IdMException e) {
				LOG.error("loginByCA failed! gSessId=" + gSessionId + ", app="
						+ coAppName, e);
				// In the CA path, codes 1043, 1045 and 2006 forward to errorInfo.jsp, and 1040 or
				// 1041 forward to info.jsp with a Base64-encoded message. Any other code is
				// rethrown as a ServletException.
				errCode = e.getErrCode();
				if(isPwdWeakAndError(errCode)){
					req.getRequestDispatcher("/account/errorInfo.jsp?errCode="+errCode+"&encrySuccessUrl="+encrySuccessUrl).forward(req, resp);
					return;	
				}else if(errCode == 2006){
					req.getRequestDispatcher("/account/errorInfo.jsp?errCode="+errCode+"&encrySuccessUrl="+encrySuccessUrl).forward(req, resp);
					return;	
				}if(errCode == 1040 || errCode == 1041){
					req.setAttribute("code", errCode);  
					req.setAttribute("message", Base64Util.encode(errMessage));
					req.getRequestDispatcher("/info.jsp").forward(req, resp);
					return;
				} else {
					throw new ServletException("使用CA登录失败!" + e.getMessage(), e);
				}
			}
		} else {
			try {
				// A failed verify code records its code and message and skips the login. The
				// request then still reaches cookie handling and failure routing.
				checkVertifyCode(req, resp, idsServer);
			} catch (IdMException e) {
				LOG.error("the verifycode is not rightful!", e);
				errCode = e.getErrCode();
				errMessage = e.getMessage();
			}
			if (0 == errCode) {
				try {
					bLogged = login(req, coAppName, coSessionId, gSessionId,
							userName, passwd);
				} catch (IdMException e) {
					LOG.error("login failed! gSessId=" + gSessionId + ", user="
							+ userName + ", app=" + coAppName, e);
					// The logged event names the user source only when it is not an internal
					// source.
					boolean isInternalSource = idsCtx.getSourceMgr()
							.isInternalSource(sourceName);
					idsCtx.getLogManager().logLoginEvent(
							(isInternalSource ? "" : "用户源" + sourceName + "的")
									+ "用户" + userName + "登录协作应用 " + coAppName + "失败",
							userName,
							RequestUtil.getRemoteAddr(req, idsCtx.getServer()
									.getOriginalClientIPHttpHeaderToken()),
							gSessionId, -1, coAppName, coSessionId,
							e.getMessage());
					errCode = e.getErrCode();
					errMessage = e.getMessage();
				} finally {
					// Runs whether login succeeded or threw. It stores today's password error
					// count for userName, or for loginKey when userName is empty, on the SSO
					// session under gSessionId.
					String atualUserName = userName;
					if (StringHelper.isEmpty(atualUserName)) {
						atualUserName = loginKey;
					}
					int passwordErrorTimes = idsCtx.getServiceContext()
							.getUserService().getPasswordErrorTimesToday(
									atualUserName);
					idsCtx.getSSOSessionManager().setPasswordErrorTimes(
							gSessionId, passwordErrorTimes);
				}
			}
			// A missing cookieTime yields the default -1, which skips the cookie; any other value
			// calls sendAutoLoginCookie, even after a failed login.
			double cookieTime = RequestUtil.getParameterAsDouble(req,
					"cookieTime", -1);
			if (cookieTime != -1) {
				sendAutoLoginCookie(req, resp, userName, passwd, cookieTime);
			}
		}

		if (bLogged) {
			if (idsServer.supportSameDomainSSO()) {
				LOG.info("Login in IDS OK, plant same domain Cookie now");
				idsServer
						.plantSameDomainCookie(req, resp, gSessionId, true);
			}
			// The target is the afterLoginOk goto URL if present, else surl, checked by
			// coAppSafeUrl against the named co-app.
			String succUrl = LoginServletBase.coAppSafeUrl(this.getLoginOkReturnUrl(req),
					idsCtx.getCoAppManager().findCoAppByName(coAppName));
			String actualRedirectURL = null;
			// With same-domain SSO the session travels in the cookie planted above, so the URL is
			// left as is; otherwise the global session id is appended as a query parameter.
			if(idsServer.supportSameDomainSSO()){
				actualRedirectURL = succUrl;
				LOG.debug("SameDomainSSO, so actualRedirectURL is: " + actualRedirectURL);
			}else{
				actualRedirectURL = this.buildSuccessUrl(succUrl,gSessionId);
				LOG.debug("CrossDomainSSO, so actualRedirectURL is: " + actualRedirectURL);
			}
			resp.sendRedirect(actualRedirectURL);
		} else {
			// The first matching code wins. For 1043 and 1045 the page receives loginKey as
			// userName, while for 1052 it receives the typed userName.
			if(isPwdWeakAndError(errCode)){
				req.getRequestDispatcher("/account/errorInfoForPwdCheck.jsp?errCode="+errCode+"&encrySuccessUrl="+encrySuccessUrl+"&userName="+loginKey).forward(req, resp);
				return;	
			}else if(errCode == 2006){
				req.getRequestDispatcher("/account/errorInfo.jsp?errCode="+errCode+"&encrySuccessUrl="+encrySuccessUrl).forward(req, resp);
				return;	
			}else if(errCode == 1040 || errCode == 1041){
					req.setAttribute("code", errCode);  
					req.setAttribute("message", Base64Util.encode(errMessage));
					req.getRequestDispatcher("/info.jsp").forward(req, resp);
					return;
			}else if(errCode == 1046){
				LOG.debug("用户[" + userName + "]对协作应用[" + coAppName + "]需要使用[用户名/密码+CA认证]");
				// For 1046 the user is sent to the CA login URL with the originally submitted
				// encoded parameters and a Base64-encoded userName.
				resp.sendRedirect(globalLoginUrl(idsServer.getCALoginUrl(), encryGlobalSessId, encryCoAppName, encryCoSessId, encrySuccessUrl, Base64Util.encode(userName)));
				return;
			}else if(isPwdWeakForNormalUser(errCode)){
				req.getRequestDispatcher("/account/errorInfoForPwdCheck.jsp?errCode="+errCode+"&encrySuccessUrl="+encrySuccessUrl+"&userName="+userName).forward(req, resp);
				return;
			}
			
			// All other codes reach this point, including 0 when login returned false without
			// throwing.
			String globalFailureUrl = getFailUrl(errCode, errMessage,
					encryCoAppName, encryCoSessId, encrySuccessUrl, encryGlobalSessId);
			req.setAttribute("errMessage", errMessage);
			if (LOG.isDebugEnabled())
				LOG.debug("SSO login fail! go to " + globalFailureUrl);
			CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(coAppName);
			// A forward keeps the coApp, userName and password attributes available to the page. A
			// redirect drops them, and it needs the context path because the failure URL is
			// context-relative.
			if (coApp != null && coApp.isAllowPostBackToCoApp()) {
				req.setAttribute("coApp", coApp);
				req.setAttribute("userName", userName);
				req.setAttribute("password", passwd);
				req.getRequestDispatcher(globalFailureUrl).forward(req, resp);
			} else {
				resp.sendRedirect(req.getContextPath() + globalFailureUrl);
			}
		}
	}

	/**
	 * Returns whether the password login succeeded for the given session ids; a failure thrown as
	 * IdMException supplies the error code used for routing.
	 */
	protected abstract boolean login(HttpServletRequest req, String coAppName,
			String coSessionId, String sessionId, String userName,
			String password) throws IdMException;

	/**
	 * Returns whether certificate login succeeded; its IdMException codes are handled separately
	 * from those of the password path.
	 */
	protected abstract boolean loginByCA(HttpServletRequest req,
			String coAppName, String coSessionId, String sessionId)
			throws IdMException;

	protected abstract String getGlobalSessionId(HttpServletRequest req, HttpServletResponse resp);

	/**
	 * ssoUrl contains no '?', so '?' always starts the query. Example: code 1024 with a message
	 * gives
	 * "/globalLoginPage.jsp?coAppName=..&coSessionId=..&gSessionId=..&surl=..&errCode=1024&loginResult=fail&errMessage=...".
	 * The message is Base64-encoded, then URL-encoded with the platform default charset.
	 */
	private String getFailUrl(int errCode, String errMessage, String encryCoAppName, String encryCoSessId, String successUrl, String encryGlobalSessId) {
		StringBuffer sb = new StringBuffer(256);
		String ssoUrl = "/globalLoginPage.jsp";
		sb.append(ssoUrl);
		sb.append(ssoUrl.indexOf('?') > 0 ? '&' : '?');
		sb.append("coAppName").append('=').append(encryCoAppName);
		sb.append("&coSessionId").append('=').append(encryCoSessId);
		sb.append("&gSessionId").append('=').append(encryGlobalSessId);
		sb.append("&surl").append('=').append(successUrl);
		sb.append("&errCode").append('=').append(errCode);
		sb.append("&loginResult").append('=').append("fail");
		if (!StringHelper.isEmpty(errMessage))
			sb.append("&errMessage").append('=').append(
					URLEncoder.encode(Base64Util.encode(errMessage)));
		return sb.toString();
	}

	/**
	 * Does nothing unless the "al" parameter is present. An empty userName is taken from
	 * idsServer, and cookieTime is turned into the cookie age by DateUtil.month2second.
	 */
	protected void sendAutoLoginCookie(HttpServletRequest req, HttpServletResponse resp, String userName, String passwd, double cookieTime) {
		if (req.getParameter("al") == null)
			return;
		if (StringHelper.isEmpty(userName))
			userName = idsServer.getLoginUserName(req, resp);

		String loginType = RequestUtil.getParameterSafe(req, "loginType");
		String loginKey = RequestUtil.getParameterSafe(req, "loginKey");

		String alInfo = LoginEncoder.encodeInfo(userName, passwd, loginType, loginKey);
		int COOKIE_AGE_IN_SECONDS = DateUtil.month2second(cookieTime);

		idsServer.plantAutoLoginCookie(req, resp, alInfo, "", COOKIE_AGE_IN_SECONDS);
	}

	/**
	 * Does nothing without the "al" parameter. The cookie is valid for the whole path "/", and
	 * gets the common cookie domain only with same-domain SSO.
	 */
	protected void sendUserSourceCookie(HttpServletRequest req,
			HttpServletResponse resp, String userSourceName, int cookieTime) {
		if (req.getParameter("al") == null)
			return;

		Cookie cookieUser = new Cookie("idsALUserSource", userSourceName);
		int COOKIE_AGE_IN_SECONDS = DateUtil.month2second(cookieTime);
		cookieUser.setMaxAge(COOKIE_AGE_IN_SECONDS);
		cookieUser.setPath("/");
		
		if(idsServer.supportSameDomainSSO()){
			cookieUser.setDomain(this.idsServer.getSDCommonCookieDomain());
		}
		
		resp.addCookie(cookieUser);
	}

	protected boolean serverActived(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (idsServer.isRunning())
			return true;
		resp.sendRedirect(req.getContextPath() + "/admin/halt.jsp");
		return false;
	}

	/**
	 * POST and GET share one code path.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	/**
	 * super.init must run first, because getServletContext reads the ServletConfig that it stores.
	 */
	public void init(ServletConfig sc) throws ServletException {
		super.init(sc);
		idsServer = (IdentityServer) getServletContext().getAttribute(
				"idmServer");
		LOG.info("idsServer=" + idsServer);
	}
	
	private String decry(String decryptStr){
		return Base64Util.decode(decryptStr);
	}
	
	/**
	 * When the auto-auth configuration flag is true, the check is skipped. Otherwise a wrong code
	 * throws IdMException 1024, but only when the manager says a code is shown.
	 */
	boolean checkVertifyCode(HttpServletRequest req, HttpServletResponse resp, IdentityServer idmServer) throws IdMException{
		boolean supportAutoAuthLogin = idsServer.getGlobalConfigMgr().getConfigValueAsBool("sys.third.auto.auth.login.supported", false);
		LOG.debug("supportAutoAuthLogin: " + supportAutoAuthLogin);
		if(supportAutoAuthLogin){
			return true;
		}
		
		if (idmServer.getModelService().getVerifyCodeManager().showVeifyCode(
				req, resp)) {
			if (!idmServer.getModelService().getVerifyCodeManager()
					.checkVerifyCodeIsPassed(req, resp)) {
				throw new IdMException(1024, "验证码不正确！");
			}
		}
		return true;
	}
	/**
	 * The afterLoginOk goto parameter takes precedence over surl, and whichever is chosen is
	 * passed through decry.
	 */
	private String getLoginOkReturnUrl(HttpServletRequest request){
		String encryAfterLoginOkGotoUrl = request.getParameter(CoApp.COAPP_CONFIG_AFTERLOGINOK_GOTOURL);
		String encrySuccessUrl = request.getParameter("surl");
		if (!StringHelper.isEmpty(encryAfterLoginOkGotoUrl)) {
			return decry(encryAfterLoginOkGotoUrl);
		}else{
			return decry(encrySuccessUrl);
		}
	}
}
