/*
 * Answers simple-token SSO requests from co-applications, branching on request_type. Token-resolve
 * and logout requests come directly from the application and are answered with idsTokenResponse
 * XML. Self-login-page requests log in with a submitted user name and password, then answer with
 * XML for the POST form or redirect for the redirect form. Every other type comes through the
 * browser and does one of three things: co-logs in an SSO session that is already logged in, binds
 * the co-session for a status check, or sends the browser to the global login page with a return
 * address back to this request. Issued tokens are kept in memory, keyed by their encrypted string,
 * and expired ones are removed each time a new token is issued.
 */
package com.calbedor.idm.saml.idp.core;

import com.calbedor.idm.admin.servlet.LoginServletBase;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.CoLoginAuthRequest;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.model.session.SSOSessionManager;
import com.calbedor.idm.saml.common.SSOConst;
import com.calbedor.idm.saml.common.SamlConst;
import com.calbedor.idm.saml.data.bo.Token;
import com.calbedor.idm.saml.generator.ITokenGenerator;
import com.calbedor.idm.saml.generator.impl.SimpleGenerator;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.UrlUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * simple token协议的身份提供者: 处理SP发来的各类Simple请求, 签发令牌并为SP解析令牌.
 */
public class SimpleIdentityProvider implements IIdentityProvider {

	private static final Logger LOG = Logger.getLogger(SimpleIdentityProvider.class);

	/** 本提供者处理的请求类型(request_type) */
	static final String[] REQUEST_TYPES = { SamlConst.REQUEST_TYPE_SIMPLE_CHECKSSOSTATUS_REDIRECT,
			SamlConst.REQUEST_TYPE_SIMPLE_AUTHNREQUEST, SamlConst.REQUEST_TYPE_SIMPLE_SELF_LOGINPAGE_LOGINREQUEST_REDIRECT,
			SamlConst.REQUEST_TYPE_SIMPLE_SELF_LOGINPAGE_LOGINREQUEST_HTTPPOST, SamlConst.REQUEST_TYPE_SIMPLE_TOKEN_RESOLVE,
			SamlConst.REQUEST_TYPE_SIMPLE_SSOLOGOUT_REDIRECT, SamlConst.REQUEST_TYPE_SIMPLE_SSOLOGOUT_HTTPPOST };

	private final IDSContext idsCtx;

	/**
	 * In this class the generator is used only to make the random sequence in XML replies.
	 */
	private final ITokenGenerator tokenGenerator = new SimpleGenerator();

	/** 已签发且未过期的令牌: 令牌串 -> 令牌 */
	private final Map<String, Token> tokens = new ConcurrentHashMap<String, Token>();

	public SimpleIdentityProvider(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public ITokenGenerator getTokenGenerator() {
		return tokenGenerator;
	}

	public void process(HttpServletRequest req, HttpServletResponse resp) throws IdMException, IOException {
		String type = req.getParameter(SamlConst.REQUEST_TYPE_FLAG);
		// The application name and co-session id are trimmed, but the request type is compared as
		// sent.
		String coAppName = RequestUtil.getParameterAndTrim(req, SSOConst.COAPPNAME_FLAG);
		String coSessionId = RequestUtil.getParameterAndTrim(req, SSOConst.COSESSIONID_FLAG);
		SSOSessionManager ssoMgr = idsCtx.getSSOSessionManager();
		LOG.info("request_type: " + type + ", coAppName: " + coAppName + ", coSessionId: " + coSessionId);
		if (SamlConst.REQUEST_TYPE_SIMPLE_TOKEN_RESOLVE.equals(type)) {
			// 令牌须由本IDP签发、未过期、属于发来请求的应用会话, 且其SSO会话仍在登录状态
			String body = Base64Util.decode(req.getParameter(SamlConst.REQUEST_BODY_FLAG));
			Token token = body == null ? null : tokens.get(body);
			// The checks stop at the first failure. For example, a token issued for demoApp with
			// co-session cs1 but resolved for demoApp with co-session cs2 fails the co-session
			// check and gets 401.
			boolean valid = token != null && token.getEndTime() >= System.currentTimeMillis()
					&& token.getCoAppName().equals(coAppName) && token.getCoSessionId().equals(coSessionId)
					&& ssoMgr.isLoginedSession(token.getSsoSessionId());
			LOG.info("resolve token " + token + ": " + valid);
			// On success the content is the token string; on failure it is empty.
			reply(resp, SamlConst.RESPONSE_TYPE_SIMPLE_TOKEN_RESOLVE, valid ? "200" : "401",
					valid ? token.getEncryTokenString() : "");
			return;
		}
		if (SamlConst.REQUEST_TYPE_SIMPLE_SSOLOGOUT_REDIRECT.equals(type)
				|| SamlConst.REQUEST_TYPE_SIMPLE_SSOLOGOUT_HTTPPOST.equals(type)) {
			String gSessionId = req.getParameter(SSOConst.CK_SSOID);
			// The SSO id parameter is tried first. If it is absent or names no session, the
			// session bound to this application and co-session is used.
			ISSOSession gSession = StringHelper.isEmpty(gSessionId) ? null : ssoMgr.findSSOSession(gSessionId);
			if (gSession == null)
				gSession = ssoMgr.findSSOSession(coAppName, coSessionId);
			if (gSession != null) {
				idsCtx.getLogManager().logLoginEvent("用户发出注销请求", gSession.getLoginUserName(), gSession.getClientIP(),
						gSession.getId(), 0, coAppName, coSessionId, null);
				ssoMgr.logout(gSession.getId(), coAppName, coSessionId);
			}
			// A found session is logged out and answered with 200 and empty content; otherwise the
			// answer is 500 with a message.
			reply(resp, SamlConst.RESPONSE_TYPE_SIMPLE_SSOLOGOUT, gSession != null ? "200" : "500",
					gSession != null ? "" : "未找到全局的ssoSession");
			return;
		}
		// All remaining types need a registered application; an unknown name stops with 404 before
		// any redirect.
		CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(coAppName);
		if (coApp == null)
			throw new IdMException(404, "协作应用名称[" + coAppName + "]在IDS身份服务器未注册!");
		// 回到应用的地址只能在该应用的主机上, 否则回到应用的根地址
		String relayState = LoginServletBase.coAppSafeUrl(
				Base64Util.decodeWithoutFilterXSS(req.getParameter(SamlConst.RELAYSTATE_FLAG), "UTF-8"), coApp);
		boolean httpPost = SamlConst.REQUEST_TYPE_SIMPLE_SELF_LOGINPAGE_LOGINREQUEST_HTTPPOST.equals(type);
		if (httpPost || SamlConst.REQUEST_TYPE_SIMPLE_SELF_LOGINPAGE_LOGINREQUEST_REDIRECT.equals(type)) {
			// 应用自己的登录页: 以提交的用户名密码登录SSO会话和该应用
			String gSessionId = req.getParameter(SSOConst.CK_SSOID);
			// Only the POST form can name the SSO session by parameter. The redirect form, and a
			// missing or unknown id, use the browser's session from getSSOSession.
			ISSOSession gSession = httpPost && !StringHelper.isEmpty(gSessionId) ? ssoMgr.findSSOSession(gSessionId) : null;
			if (gSession == null)
				gSession = idsCtx.getServer().getSSOSession(req, resp);
			String clientIP = RequestUtil.getRemoteAddr(req, idsCtx.getServer().getOriginalClientIPHttpHeaderToken());
			String error = "用户名或密码错误";
			boolean logined = false;
			try {
				// The POST form passes the application's client IP parameter with the connection
				// address as the fallback; the redirect form always uses the connection address.
				logined = idsCtx.getLoginController().login(new SimpleAuthnRequest(
						RequestUtil.getParameterAndTrim(req, "sp.simple.selfLoginPage.userName.vale"),
						req.getParameter("sp.simple.selfLoginPage.password.value"), null, coAppName,
						httpPost ? RequestUtil.getParameterAndTrim(req, SSOConst.CLIENTIP_FLAG, clientIP) : clientIP),
						gSession.getId(), coSessionId);
			} catch (IdMException e) {
				LOG.warn("self page login fail, coAppName: " + coAppName + ", coSessionId: " + coSessionId, e);
				// The exception's message replaces the default text. A false result without an
				// exception keeps the default wrong-credentials message.
				error = e.getMessage();
			}
			// A token is issued only after a successful login.
			String token = logined ? issue(gSession, coAppName, coSessionId) : null;
			if (httpPost) {
				reply(resp, SamlConst.RESPONSE_TYPE_SIMPLE_SELF_PAGE_LOGIN_HTTPPOST, logined ? "200" : "500",
						logined ? token : error);
			} else if (logined) {
				// afterLoginOK.gotoUrl is resolved against RelayState, and index.jsp is used when
				// it is empty.
				resp.sendRedirect(backUrl(resolve(relayState, req.getParameter("afterLoginOK.gotoUrl")),
						gSession, token));
			} else {
				// On failure the browser goes to the resolved fail URL, with the URL-encoded
				// message added as a query parameter.
				resp.sendRedirect(RequestUtil.addQryParam(resolve(relayState,
						req.getParameter("afterLoginFail.gotoUrl")), SSOConst.SP_SIMPLE_SELF_LOGIN_FAIL_MESSAGE + "="
						+ UrlUtil.encode(error)));
			}
			return;
		}
		// 经浏览器重定向而来: 检查登录状态(SimpleRedirectCheckSSOStatusRequest)或要求登录(SimpleAuthnRequest)
		String queryString = Base64Util.decodeWithoutFilterXSS(req.getParameter(SamlConst.QUREYSTRING_FLAG), "UTF-8");
		String returnUrl = StringHelper.isEmpty(queryString) ? relayState : relayState + "?" + queryString;
		ISSOSession gSession = idsCtx.getServer().getSSOSession(req, resp);
		// An SSO session that is already logged in co-logs this application session in and returns
		// at once with a new token, whatever the request type.
		if (gSession.isLogined()) {
			idsCtx.getLoginController().coLogin(new CoLoginAuthRequest(gSession, coAppName, RequestUtil.getRemoteAddr(
					req, idsCtx.getServer().getOriginalClientIPHttpHeaderToken())), coSessionId, gSession);
			resp.sendRedirect(backUrl(returnUrl, gSession, issue(gSession, coAppName, coSessionId)));
		} else if (SamlConst.REQUEST_TYPE_SIMPLE_CHECKSSOSTATUS_REDIRECT.equals(type)) {
			// For a status check without a login, the co-session is bound to the browser's SSO
			// session, and the application gets the SSO id but no token.
			ssoMgr.coBind(coAppName, coSessionId, gSession.getId());
			resp.sendRedirect(backUrl(returnUrl, gSession, null));
		} else {
			// 先到IDS登录页, 登录成功后回到本请求
			StringBuilder idpUrl = new StringBuilder(req.getRequestURL()).append("?idsServiceType=ssoapi");
			for (String name : new String[] { SamlConst.REQUEST_TYPE_FLAG, SSOConst.COAPPNAME_FLAG,
					SSOConst.COSESSIONID_FLAG, SamlConst.RELAYSTATE_FLAG, SamlConst.QUREYSTRING_FLAG }) {
				if (req.getParameter(name) != null)
					idpUrl.append('&').append(name).append('=').append(UrlUtil.encode(req.getParameter(name)));
			}
			// Each value passed to the login page is Base64-encoded and then URL-encoded by encry.
			resp.sendRedirect(new StringBuilder(req.getContextPath()).append("/globalLoginPage.jsp?coAppName=")
					.append(encry(coAppName)).append("&coSessionId=").append(encry(coSessionId))
					.append("&gSessionId=").append(encry(gSession.getId())).append("&surl=")
					.append(encry(idpUrl.toString())).toString());
		}
	}

	private static String encry(String str) {
		return UrlUtil.encode(Base64Util.encode(str));
	}

	/** 为已登录的SSO会话签发该应用会话的令牌, 顺带清除过期的令牌 */
	private String issue(ISSOSession gSession, String coAppName, String coSessionId) throws IdMException {
		long now = System.currentTimeMillis();
		// tokens is a ConcurrentHashMap, so removing through its values iterator while other
		// threads add tokens does not throw.
		for (Iterator it = tokens.values().iterator(); it.hasNext();) {
			Token expired = (Token) it.next();
			if (expired.getEndTime() < now) {
				it.remove();
			}
		}
		// The token records the SSO session id, so resolve can later check that this session is
		// still logged in.
		Token token = new Token(idsCtx.getServiceContext().getUserService().findByName(gSession.getLoginUserName(),
				gSession.getLoginUserSource()), coAppName, coSessionId, gSession.getId(), this);
		// resolve looks up the decoded request body in this map, so the application must send back
		// exactly this string.
		tokens.put(token.getEncryTokenString(), token);
		return token.getEncryTokenString();
	}

	/** 回到应用的地址, 带上SSO会话标识和令牌(有时) */
	private String backUrl(String url, ISSOSession gSession, String token) throws IdMException {
		url = RequestUtil.addQryParam(url, SSOConst.CK_SSOID + "=" + gSession.getId());
		return token == null ? url : RequestUtil.addQryParam(url, SSOConst.TOKEN_FLAG + "=" + UrlUtil.encode(token));
	}

	/** 相对RelayState的地址(如index.jsp)转为绝对地址 */
	private static String resolve(String relayState, String url) throws IdMException {
		try {
			return new URL(new URL(relayState), StringHelper.isEmpty(url) ? "index.jsp" : url).toString();
		} catch (MalformedURLException e) {
			throw new IdMException(400, "RelayState[" + relayState + "]不是合法的地址");
		}
	}

	/** 以UTF-8的idsTokenResponse XML应答SP的HttpClient请求 */
	private void reply(HttpServletResponse resp, String type, String code, String content) throws IOException {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement(SamlConst.RESPONSEXML_ROOT_NAME);
		root.addAttribute(SamlConst.RESPONSEXML_ROOT_TYPE, type).addAttribute(SamlConst.RESPONSEXML_ROOT_VERSION,
				SamlConst.RESPONSEXML_ROOT_VERVALUE);
		// The head carries the current time in milliseconds, an 8-character random sequence and
		// the simple token type. A null content is written as an empty element.
		root.addElement(SamlConst.RESPONSEXML_HEAD_NAME)
				.addAttribute(SamlConst.RESPONSEXML_HEAD_TIMESTAMP, String.valueOf(System.currentTimeMillis()))
				.addAttribute(SamlConst.RESPONSEXML_HEAD_SEQUENCE, tokenGenerator.generateRandomFlag(8))
				.addAttribute(SamlConst.RESPONSEXML_HEAD_TOKEN_TYPE, Token.TYPE_SIMPLE);
		root.addElement(SamlConst.RESPONSEXML_CODE_NAME).setText(code);
		root.addElement(SamlConst.RESPONSEXML_BODY_NAME).addElement(SamlConst.RESPONSEXML_BODY_CONTENT)
				.setText(content == null ? "" : content);
		// The content type, with its UTF-8 charset, is set before getWriter is called, so the
		// writer encodes in UTF-8.
		resp.setContentType("text/xml; charset=UTF-8");
		resp.getWriter().write(doc.asXML());
	}
}
