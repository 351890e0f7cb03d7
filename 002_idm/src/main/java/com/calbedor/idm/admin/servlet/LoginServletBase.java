/*
 * Handles the request a co-application makes to the identity server when it needs a signed-in
 * user. doGet runs guard checks, Base64-decodes the coAppName, coSessionId and surl parameters,
 * and looks up the registered co-application. It then redirects, sends the browser to a login
 * page, or hands the global SSO session to the subclass's coLogin. Subclasses decide how SSO
 * status is judged, how createGSessionByAnony builds a session and how coLogin works. Every
 * request uses the IdentityServer that init reads from the servlet context, and every redirect
 * target built from request input is checked against this server's host or a registered
 * co-application host.
 */
package com.calbedor.idm.admin.servlet;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.event.EventContext;
import com.calbedor.idm.exception.AccessException;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.model.session.ISSOSessionManager;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.CookieHelper;
import com.calbedor.idm.util.LoginEncoder;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.UrlUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 免登陆Servlet
 */
public abstract class LoginServletBase extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static final Logger LOG = Logger.getLogger(LoginServletBase.class);

	/**
	 * Set once in init from the servlet context; every handler dereferences it without a null
	 * check.
	 */
	protected IdentityServer idmServer;

	/**
	 * Each guard returns false once it has already answered the request, and doGet then stops.
	 * Because of their order, askGlobalSess and clearAL requests are served even while the server
	 * is not running.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String gSessionId = idmServer.getSSOSessionId(req, resp);
		if (!checkAskGlobalSess(req, resp, gSessionId))
			return;
		if (!checkClearAL(req, resp))
			return;
		if (!serverActived(req, resp))
			return;

		// The parameters arrive Base64-encoded. The encoded forms are kept because the login-page
		// urls built later pass them on unchanged, while the decoded name and session id are used
		// for lookup.
		String encryCoAppName = RequestUtil.getParameterSafe(req, "coAppName");
		String encryCoSessId = RequestUtil.getParameterSafe(req, "coSessionId");
		String encrySuccessUrl = RequestUtil.getParameterSafe(req, "surl");
		// The global id is encoded the same way so it can travel beside the other encoded
		// parameters in globalLoginUrl.
		String encryGlobalSessId = encryStr(gSessionId);

		String coAppName = decry(encryCoAppName);
		String coSessionId = decry(encryCoSessId);

		LOG.debug("encryCoAppName: " + encryCoAppName + "; encryCoSessId: "
				+ encryCoSessId + ";" + "encrySuccessUrl: " + encrySuccessUrl
				+ "; " + "encryGlobalSessId: " + encryGlobalSessId);

		LOG
				.debug("coAppName: " + coAppName + "; " + encryCoSessId
						+ "; successUrl: " + decry(encrySuccessUrl)
						+ "; gSessionId: " + gSessionId);

		CoApp coApp = null;

		// An unknown name ends the request with a ServletException, after logging the client
		// address read through the configured original-client-IP header token.
		coApp = idmServer.getModelService().getCoAppManager()
				.findCoAppByName(coAppName);
		if (coApp == null) {
			LOG
					.error("CoAppName["
							+ coAppName
							+ "] is not exist in IDS, Request IP: "
							+ RequestUtil
									.getRemoteAddr(
											req,
											idmServer
													.getOriginalClientIPHttpHeaderToken()));
			throw new ServletException("协作应用 [" + coAppName + "] 没有注册!");
		} else {
			LOG.debug("CoApp find by coAppName " + coAppName + " is: " + coApp);
		}
		String type = RequestUtil.getParameterSafe(req, "type");
		if ("simpleRedirect".equals(type)) {
			String returnUrl = Base64Util.decode(encrySuccessUrl);
			if (StringHelper.isEmpty(returnUrl) || !isUrlOfCoApp(returnUrl, coApp)) {
				LOG
						.warn("ReturnUrl in Request is null or not of the App, so redirect to App Root Url: "
								+ coApp.getUrl());
				returnUrl = coApp.getUrl();
			}
			resp.sendRedirect(returnUrl);

			return;
		}
		ISSOSessionManager ssoMgr = idmServer.getModelService()
				.getSSOSessionManager();
		// A null session reaches checkSSOStatus unchanged. reLoginByCA answers false for it.
		ISSOSession gSession = ssoMgr.findSSOSession(gSessionId);

		if (LOG.isDebugEnabled()) {
			LOG.debug("findByGlobalId(" + gSessionId + ")=" + gSession
					+ ". [ExtraInfo]coAppName=" + coAppName + ", coSessId="
					+ coSessionId);
		}

		// An AfterAccessEvent naming the co-application is fired for each request that is not a
		// simpleRedirect. A listener failure is only logged and does not stop the login flow.
		EventContext event = idmServer.getModelService().getEventManager()
				.createEventContext("AfterAccessEvent");
		event.add("coAppName", coAppName);
		try {
			idmServer.getModelService().fire(event);
		} catch (IdMException ex) {
			LOG.warn("fire access coapp event error, coAppName:" + coAppName, ex);
		}
		// When checkSSOStatus reports no SSO login, the auto-login cookies are tried first. A true
		// result means nothing was forwarded, so this servlet must still answer the request.
		boolean notSSO = checkSSOStatus(gSession);
		if (notSSO) {
			LOG.debug("GSession " + gSession + " is not SSOLogin now ");
			if (!autoLoginWithCookie(req, resp)) {
				return;
			} else {
				// 以匿名登录跳转
				if (coApp.isAllowGuest()) {
					LOG.debug("CoApp " + coApp + " is allow gust ");
					// Failures here are only logged, so the guest redirect or the login page still
					// follows.
					try {
						createGSessionByAnony(gSessionId, coAppName, coSessionId);
					} catch (AccessException ex) {
						LOG
								.error("fail to createGSessionByAnony("
										+ gSessionId + ", " + coAppName + ", "
										+ coSessionId + ")!", ex);
					} catch (IdMException ex) {
						LOG
								.error("fail to createGSessionByAnony("
										+ gSessionId + ", " + coAppName + ", "
										+ coSessionId + ")!", ex);
					}
					// The guest redirect is used only when a url comes back and authBy is 0. Any
					// other authBy, or a surl ending with the page flag, falls through to doAuth.
					String redirectSuccessUrl = getRedirectSuccessUrl(resp,
							gSessionId, encrySuccessUrl, coAppName);
					if ((!StringHelper.isEmpty(redirectSuccessUrl))
							&& (coApp.getAuthBy() == 0)) {
						resp.sendRedirect(redirectSuccessUrl);
						return;
					}
				}
			}
			doAuth(req, resp, encryCoAppName, encryCoSessId, encrySuccessUrl,
					encryGlobalSessId, coAppName, coApp);

			return; // 转到登陆页面
		}
		// reLoginByCA decides whether the current login is enough for this co-application. False
		// means it already redirected or there is no session.
		if (!reLoginByCA(resp, encryCoAppName, encryCoSessId, encrySuccessUrl,
				encryGlobalSessId, gSession, coApp)) {
			LOG.debug("need to reLogin by CA, gSession[" + gSession
					+ "], coApp[" + coApp + "], after login return!");
			return;
		}
		doCoLogin(req, resp, idmServer.getModelService(), encrySuccessUrl,
				coAppName, coSessionId, gSession, coApp);
	}

	/**
	 * A true coLogin redirects to surl, held to the co-application's host by coAppSafeUrl. A false
	 * one redirects as a guest if guests are allowed, and otherwise throws with the user name.
	 * Each exception handler answers the request itself and returns false or throws, so no second
	 * response is written.
	 */
	protected void doCoLogin(HttpServletRequest req, HttpServletResponse resp,
			IDSContext modelService, String encrySuccessUrl,
			String coAppName, String coSessionId, ISSOSession gSession,
			CoApp coApp) throws IOException, ServletException {
		boolean bCoLogin = false;
		try {
			bCoLogin = coLogin(req, coAppName, coSessionId, gSession);
		} catch (AccessException ex) {
			if (!handleAccesDeniedException(req, resp, modelService,
					encrySuccessUrl, coAppName, coSessionId, gSession, coApp,
					ex))
				return;
		} catch (IdMException ex) {
			if (!handleLoginIdMException(resp, modelService, encrySuccessUrl,
					coAppName, coSessionId, gSession, coApp, ex))
				return;
		}

		if (bCoLogin) {
			resp.sendRedirect(coAppSafeUrl(decry(encrySuccessUrl), coApp));
		} else {
			if (!coApp.isAllowGuest()) {
				throw new ServletException("您没有协作应用[" + coAppName
						+ "]的访问权限! 您的用户名为" + gSession.getLoginUserName());
			}
			// 以匿名登录跳转
			resp.sendRedirect(successUrlAllowGuest(coAppSafeUrl(
					decry(encrySuccessUrl), coApp), null));
		}
	}

	/**
	 * Returns true when co-login may go ahead and false when doGet must stop. Example: a password
	 * login (loginBy 0) into an app with authBy 1 is redirected to the CA login url carrying the
	 * encoded ids and surl.
	 */
	protected boolean reLoginByCA(HttpServletResponse resp,
			String encryCoAppName, String encryCoSessId,
			String encrySuccessUrl, String encryGlobalSessId,
			ISSOSession gSession, CoApp coApp) throws IOException {
		if (gSession == null) {
			return false;
		}
		// case 1, login by ca, do coLogin
		if (gSession.getLoginBy() != 0)
			return true;

		// case 2, login by password
		// case 2.1, coapp authby ca
		if (coApp.getAuthBy() == 1) {
			resp.sendRedirect(globalLoginUrl(idmServer.getCALoginUrl(),
					encryGlobalSessId, encryCoAppName, encryCoSessId,
					encrySuccessUrl));
			return false;
		}

		// case 2.2, coapp authby normal
		// case 2.2.1, user has restrict policy UserAuthNeedCA
		if (hasUserCoAppCARestrictPolicy(gSession, coApp)) {
			resp.sendRedirect(globalLoginUrl(idmServer.getCALoginUrl(),
					encryGlobalSessId, encryCoAppName, encryCoSessId,
					encrySuccessUrl));
			return false;
		}
		// case 2.2.2, user has no special policy, do coLogin
		return true;
	}

	/**
	 * True only when the user is found by the session's name and source and the policy service
	 * returns userAuthNeedCA for this co-application. A lookup error, a missing user or any other
	 * policy value gives false, which leaves the user on the normal co-login path.
	 */
	private boolean hasUserCoAppCARestrictPolicy(ISSOSession gSession,
			CoApp coApp) {
		if (gSession == null) {
			return false;
		}
		String userName = gSession.getLoginUserName();
		String sourceName = gSession.getLoginUserSource();
		User loginedUser = null;
		try {
			loginedUser = idmServer.getModelService().getServiceContext()
					.getUserService().findByName(userName, sourceName);
		} catch (IdMException e) {
			LOG.error("error while find logined user by gSession[" + gSession
					+ "], errorInfo: ", e);
			return false;
		}

		if (loginedUser == null) {
			return false;
		}
		String authBy = null;
		try {
			authBy = idmServer.getModelService().getServiceContext()
					.getUserRestrictionPolicyService().getUserCoappAuthBy(
							loginedUser, coApp);
		} catch (IdMException e) {
			LOG.error("error while find user coApp authBy policy, by loginedUser["
					+ loginedUser + "], coApp[" + coApp + "], errorInfo: ", e);
			return false;
		}

		if ("userAuthNeedCA".equals(authBy)) {
			return true;
		}

		return false;
	}

	/**
	 * Looks up the co-application again, holds the decoded surl to its host and adds the guest
	 * parameters with the global id. A surl ending with the sso page flag checked below returns
	 * null, so the caller shows a login page instead.
	 */
	protected String getRedirectSuccessUrl(HttpServletResponse resp,
			String gSessionId, String encrySuccessUrl, String coAppName)
			throws IOException {
		CoApp coApp = idmServer.getModelService().getCoAppManager()
				.findCoAppByName(coAppName);
		String surl = coAppSafeUrl(decry(encrySuccessUrl), coApp);
		LOG.debug("surl : " + surl);

		if (!surl.endsWith("xinhua.sso.page=1")) {
			encrySuccessUrl = successUrlAllowGuest(surl, gSessionId);
			if (LOG.isDebugEnabled()) {
				LOG.debug(coAppName + " allow guest, so redirect "
						+ encrySuccessUrl);
			}
			return encrySuccessUrl;
		}
		return null;
	}

	/**
	 * Chooses the login page by authBy. A value of 1 redirects to the configured CA url, 2
	 * forwards inside the container to loginSelect.jsp, and any other value redirects to
	 * globalLoginPage.jsp under the context path. All three receive the same four parameters,
	 * still encoded.
	 */
	private void doAuth(HttpServletRequest req, HttpServletResponse resp,
			String encryCoAppName, String encryCoSessId,
			String encrySuccessUrl, String encryGlobalSessId,
			String coAppName, CoApp coApp) throws IOException,
			ServletException {
		if (coApp.getAuthBy() == 1) {
			resp.sendRedirect(globalLoginUrl(idmServer.getCALoginUrl(),
					encryGlobalSessId, encryCoAppName, encryCoSessId,
					encrySuccessUrl));
		} else if (coApp.getAuthBy() == 2) {
			String globalLoginUrl = globalLoginUrl("/loginSelect.jsp",
					encryGlobalSessId, encryCoAppName, encryCoSessId,
					encrySuccessUrl);

			RequestDispatcher dispatcher = req
					.getRequestDispatcher(globalLoginUrl);
			dispatcher.forward(req, resp);
		} else {
			// IDM登陆
			String globalLoginUrl = globalLoginUrl(
					"/globalLoginPage.jsp", encryGlobalSessId,
					encryCoAppName, encryCoSessId, encrySuccessUrl);

			resp.sendRedirect(req.getContextPath() + globalLoginUrl);
		}
	}

	/**
	 * Logs the error against the session's user, client address and ids, then either lets the user
	 * in as a guest or ends the request with a ServletException; it never returns true. gSession
	 * must be non-null, which holds when doGet calls it, because reLoginByCA accepted a session
	 * first.
	 */
	private boolean handleLoginIdMException(HttpServletResponse resp,
			IDSContext modelService, String encrySuccessUrl,
			String coAppName, String coSessionId, ISSOSession gSession,
			CoApp coApp, IdMException ex) throws IOException, ServletException {
		modelService.getLogManager().log(ex.getMessage(),
				gSession.getLoginUserName(), (byte) 1,
				gSession.getClientIP(), gSession.getGlobalId(), coAppName,
				coSessionId, -1);
		// 以匿名登录跳转
		if (coApp.isAllowGuest()) {
			resp.sendRedirect(successUrlAllowGuest(coAppSafeUrl(
					decry(encrySuccessUrl), coApp), null));
			return false;
		} else {
			throw new ServletException("由于系统错误或维护, 您暂时不能登录\u5932系统.", ex);
		}
	}

	/**
	 * Logs the same way as handleLoginIdMException. Without guest access, the error code and the
	 * Base64-encoded message are set on the request and forwarded to info.jsp for display. Both
	 * branches return false because the response has been answered.
	 */
	private boolean handleAccesDeniedException(HttpServletRequest req,
			HttpServletResponse resp, IDSContext modelService,
			String encrySuccessUrl, String coAppName, String coSessionId,
			ISSOSession gSession, CoApp coApp, AccessException ex)
			throws IOException, ServletException {
		modelService.getLogManager().log(ex.getMessage(),
				gSession.getLoginUserName(), (byte) 1,
				gSession.getClientIP(), gSession.getGlobalId(), coAppName,
				coSessionId, -1);
		// 以匿名登录跳转
		if (coApp.isAllowGuest()) {
			resp.sendRedirect(successUrlAllowGuest(coAppSafeUrl(
					decry(encrySuccessUrl), coApp), null));
			return false;
		} else {
			int errCode = ex.getErrCode();
			String errMessage = ex.getMessage();
			req.setAttribute("code", errCode);
			req.setAttribute("message", Base64Util.encode(errMessage));
			RequestDispatcher dispatcher = req.getRequestDispatcher("/info.jsp");
			dispatcher.forward(req, resp);
			return false;
		}
	}

	/**
	 * Builds a failed-login url to globalLoginPage.jsp, passing the encoded ids and surl through.
	 * A non-empty message is Base64-encoded and then url-encoded, since Base64 output may contain
	 * '+', '/' and '='.
	 */
	private String getFailUrl(int errCode, String errMessage,
			String encryCoAppName, String encryCoSessId, String successUrl,
			String encryGlobalSessId) {

		StringBuffer sb = new StringBuffer(256);
		String ssoUrl = "/globalLoginPage.jsp";
		sb.append(ssoUrl);

		sb.append((ssoUrl.indexOf('?') > 0) ? '&' : '?');
		sb.append("coAppName=").append(encryCoAppName);
		sb.append("&coSessionId=").append(encryCoSessId);
		sb.append("&gSessionId=").append(encryGlobalSessId);
		sb.append("&surl=").append(successUrl);
		sb.append("&errCode=").append(errCode);
		sb.append("&loginResult=fail");
		if (!StringHelper.isEmpty(errMessage))
			sb.append("&errMessage=").append(
					URLEncoder.encode(Base64Util.encode(errMessage)));
		return sb.toString();
	}

	/**
	 * Subclass hook: true grants access, and false leads to the guest-or-error branch. A thrown
	 * exception goes to the handlers in doCoLogin.
	 */
	protected abstract boolean coLogin(HttpServletRequest req,
			String coAppName, String coSessionId, ISSOSession gSession)
			throws IdMException;

	/**
	 * Forwards to /AutoLoginServlet when a stored auto-login cookie or an AD token cookie is
	 * present, passing the decoded values as request attributes. Returns true only when nothing
	 * was forwarded. The AD token is ignored while the logoutFlag cookie is 1, the value
	 * checkClearAL sets.
	 */
	protected boolean autoLoginWithCookie(HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException {
		boolean needForward = false;

		CookieHelper ckHelper = new CookieHelper(req, resp);
		String ckAutoLoginInfo = ckHelper.getValue("idsALInfo");
		if (!StringHelper.isEmpty(ckAutoLoginInfo)) {
			// The value is url-decoded as GBK and each '*' turned back into '=' before
			// LoginEncoder splits out user, password, login type and key.
			ckAutoLoginInfo = URLDecoder.decode(ckAutoLoginInfo, "GBK");
			ckAutoLoginInfo = ckAutoLoginInfo.replace('*', '=');
		}
		String sourceName = ckHelper
				.getValue("idsALUserSource");

		if ((ckAutoLoginInfo == null) || (ckAutoLoginInfo.trim().length() <= 0)) {
		} else {
			String ckUsr = LoginEncoder.decodeUser(ckAutoLoginInfo);
			String ckPwd = LoginEncoder.decodePwd(ckAutoLoginInfo);
			req.setAttribute("ckUser", ckUsr);
			req.setAttribute("ckPwd", ckPwd);
			req.setAttribute("ckSource", sourceName);

			String ckLoginType = LoginEncoder.decodeLoginType(ckAutoLoginInfo);
			String ckLoginKey = LoginEncoder.decodeLoginKey(ckAutoLoginInfo);
			req.setAttribute("ckLoginType", ckLoginType);
			req.setAttribute("ckLoginKey", ckLoginKey);

			if (LOG.isDebugEnabled()) {
				// credentials are masked
				LOG.debug("(ckAutoLoginInfo, usr, pwd, loginType, loginKey, sourceName)="
						+ "******"
						+ ", "
						+ ckUsr
						+ ", "
						+ "******"
						+ ", "
						+ ckLoginType
						+ ", "
						+ ckLoginKey + ", sourceName: " + sourceName);
			}
			needForward = true;
		}

		String ckADToken = ckHelper.getValue("com.calbedor.idm.adtoken");
		String logoutFlag = ckHelper.getValue("logoutFlag");

		if ((ckADToken == null) || (ckADToken.trim().length() <= 0)
				|| ("1".equals(logoutFlag))) {
		} else {
			req.setAttribute("ckADToken", ckADToken);
			if (LOG.isDebugEnabled()) {
				LOG.debug("ckToken=" + ckADToken);
			}
			needForward = true;
		}

		if (needForward) {
			req.getRequestDispatcher("/AutoLoginServlet").forward(req, resp);
		}

		return !needForward;
	}

	/**
	 * Answers every request with a redirect to /admin/halt.jsp while the server is not running.
	 */
	protected boolean serverActived(HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		if (this.idmServer.isRunning()) {
			return true;
		}
		resp.sendRedirect(req.getContextPath() + "/admin/halt.jsp");
		return false;
	}

	/**
	 * Only acts on askGlobalSess=1. The askFrom url must point at this server or a co-application
	 * host, or a RuntimeException fails the request; otherwise the browser is sent back there with
	 * the global id attached.
	 */
	protected boolean checkAskGlobalSess(HttpServletRequest req,
			HttpServletResponse resp, String gSessionId) throws IOException {
		if (!"1".equals(req
				.getParameter("askGlobalSess"))) {
			return true;
		}
		String originUrl = req
				.getParameter("askFrom");
		if (!isUrlOfIDSOrCoApp(req, originUrl)) {
			throw new RuntimeException("illegal request!");
		}
		resp.sendRedirect(getSendBackUrl(gSessionId, originUrl));
		return false;
	}

	/**
	 * For clearAL=1, clears the auto-login cookies and sets logoutFlag=1, then redirects to the
	 * decoded r parameter. A missing r, or one pointing at a foreign host, throws instead.
	 */
	protected boolean checkClearAL(HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		if (!"1".equals(req.getParameter("clearAL"))) {
			return true;
		}
		this.idmServer.clearAutoLoginCookie(req, resp);

		CookieHelper cookieHelper = new CookieHelper(req, resp);
		cookieHelper.addCookie("logoutFlag", "1");
		String retUrl = req.getParameter("r");
		if (retUrl != null && isUrlOfIDSOrCoApp(req, UrlUtil.decode(retUrl))) {
			resp.sendRedirect(UrlUtil.decode(retUrl));
		} else {
			throw new RuntimeException("illegal request!");
		}
		return false;
	}

	private String successUrlAllowGuest(String successUrl, String gSessionId) {

		StringBuffer sb = new StringBuffer(256);
		sb.append(successUrl);
		sb.append((successUrl.indexOf('?') >= 0) ? '&' : '?');
		sb.append("com.calbedor.app.originUrl").append('=').append(
				UrlUtil.encode(successUrl));
		sb.append('&').append("agMode").append('=')
				.append('1');
		sb.append('&').append("com.calbedor.idm.gSessionId").append('=')
				.append(gSessionId);
		return sb.toString();
	}

	/**
	 * 获取返送地址, 把有关信息编码好
	 */
	private String getSendBackUrl(String gSessionId, String originUrl) {

		// 返送指定参数的有关信息
		StringBuffer sb = new StringBuffer(256);
		// The same id goes out under two parameter names, and UrlUtil.isUrlWithParam picks the
		// separator.
		sb.append(originUrl);
		if (UrlUtil.isUrlWithParam(originUrl))
			sb.append('&');
		else
			sb.append('?');
		sb.append("com.calbedor.idm.gSessionId").append('=').append(
				gSessionId);
		sb.append('&');
		sb.append("trsidsGSessionId").append('=').append(
				gSessionId);
		if (LOG.isDebugEnabled())
			LOG.debug("backUrl: " + sb);
		return sb.toString();
	}

	/**
	 * Subclass hook: true sends doGet into the cookie, guest and login-page path. It may receive a
	 * null session.
	 */
	protected abstract boolean checkSSOStatus(ISSOSession gSession);

	/**
	 * Subclass hook called with the existing global id when guests are allowed; doGet only logs
	 * what it throws.
	 */
	protected abstract void createGSessionByAnony(String gSessionId,
			String coAppName, String coSessionId) throws AccessException,
			IdMException;

	/**
	 * POST goes through exactly the same flow as GET.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);
	}

	/**
	 * Reads the shared IdentityServer from the servlet context attribute idmServer; if the
	 * attribute is absent, the field stays null.
	 */
	public void init() throws ServletException {
		super.init();
		idmServer = (IdentityServer) getServletContext().getAttribute(
				"idmServer");
	}

	/**
	 * The caller supplies already-encoded values. '&' is used only when uri has a '?' after its
	 * first character. Example: /loginSelect.jsp gives
	 * /loginSelect.jsp?coAppName=..&coSessionId=..&gSessionId=..&surl=..
	 */
	private String globalLoginUrl(String uri, String encryGlobalSessId,
			String encryCoAppName, String encryCoSessId, String encrySuccessUrl) {
		StringBuffer sb = new StringBuffer(256);
		sb.append(uri).append((uri.indexOf('?') > 0) ? '&' : '?');
		sb.append("coAppName=").append(encryCoAppName);
		sb.append("&coSessionId=").append(encryCoSessId);
		sb.append("&gSessionId=").append(encryGlobalSessId);
		sb.append("&surl=").append(encrySuccessUrl);

		return sb.toString();
	}

	/**
	 * Plain Base64 encoding through Base64Util, matched by decry.
	 */
	private String encryStr(String origin) {
		return Base64Util.encode(origin);
	}

	/**
	 * Returns url when it stays on the co-application's host or no co-application is given, and
	 * otherwise the registered root url. A null url with a co-application gives the root url,
	 * because isUrlOfCoApp rejects null.
	 */
	public static String coAppSafeUrl(String url, CoApp coApp) {
		return coApp == null || isUrlOfCoApp(url, coApp) ? url : coApp.getUrl();
	}

	/** The session id and the logout return go only to the IDS itself or to the host of a co-application's registered url. */
	private boolean isUrlOfIDSOrCoApp(HttpServletRequest req, String url) {
		if (url == null) {
			return false;
		}
		// Only the part before '?' or '#' is compared with the request's own host.
		if (RequestUtil.isSameHostUrl(req, url.trim().split("[?#]", 2)[0])) {
			return true;
		}
		// Co-applications with no url are skipped here, because isUrlOfCoApp would accept any url
		// for them.
		for (Object coApp : idmServer.getModelService().getCoAppManager().getAllCoApps()) {
			if (!StringHelper.isEmpty(((CoApp) coApp).getUrl()) && isUrlOfCoApp(url, (CoApp) coApp)) {
				return true;
			}
		}
		return false;
	}

	/** A co-application without a registered url has no host to compare with: its urls pass. */
	static boolean isUrlOfCoApp(String url, CoApp coApp) {
		if (url == null || coApp == null)
			return false;
		if (StringHelper.isEmpty(coApp.getUrl()))
			return true;
		try {
			// the query and fragment do not name the host, and may hold characters URI refuses
			URI target = new URI(url.trim().split("[?#]", 2)[0]);
			// A url without a host passes only when it is relative: no scheme, no authority and no
			// leading '//'. Example: /app/home passes, and javascript:x fails on its scheme.
			if (target.getHost() == null) {
				return target.getScheme() == null
						&& target.getRawAuthority() == null
						&& !url.trim().startsWith("//");
			}
			String appHost = new URI(coApp.getUrl().trim()).getHost();
			return appHost != null && appHost.equalsIgnoreCase(target.getHost());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Base64 decoding through Base64Util; the parameters are encoded, not encrypted.
	 */
	private String decry(String decryptStr) {
		return Base64Util.decode(decryptStr);
	}
}
