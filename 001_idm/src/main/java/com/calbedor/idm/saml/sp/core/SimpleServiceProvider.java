/*
 * Acts as the servlet-side agent for single sign-on over a simple token protocol. It decides
 * whether a web request belongs to a user already signed in at the IDS server, records that user
 * in the HttpSession, and can pass the user name to a pluggable application "actor" for a local
 * login. start() builds the transporter, protocol and resource managers and the request builder
 * that processSSO() relies on; checkSSOLogin(), doSSOLogin() and doSSOLogout() call start() again
 * whenever it has not succeeded. The link between the local session and the server's global
 * session id is kept either in the HttpSession or in cookies, chosen once at start. A background
 * thread, started by the first processSSO() call, posts a status report to the server every minute
 * while reportSPStatusToIDS is true.
 */
package com.calbedor.idm.saml.sp.core;

import com.calbedor.idm.client.IWebCoAppActor;
import com.calbedor.idm.client.actor.IServletAppActor;
import com.calbedor.idm.client.actor.LegacyActorAdapter;
import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.client.actor.v2.IServletAppActorV2;
import com.calbedor.idm.client.actor.v2.LegacyActorAdapterV2;
import com.calbedor.idm.exception.ServiceProviderException;
import com.calbedor.idm.interact.agent.validator.IAgentPropertiesValidator;
import com.calbedor.idm.interact.agent.validator.SSOAPIPropertiesValidator;
import com.calbedor.idm.saml.common.IDSUser;
import com.calbedor.idm.saml.interact.IRequest;
import com.calbedor.idm.saml.interact.IResponse;
import com.calbedor.idm.saml.interact.impl.simple.request.SimpleRedirectCheckSSOStatusRequest;
import com.calbedor.idm.saml.protocol.IClientProtocolManager;
import com.calbedor.idm.saml.protocol.SimpleTokenClientProtocolManager;
import com.calbedor.idm.saml.sp.resource.IResourceManager;
import com.calbedor.idm.saml.sp.resource.StdResourceManager;
import com.calbedor.idm.saml.sp.transporter.impl.StdTransporterManager;
import com.calbedor.idm.util.CookieHelper;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.log4j.Logger;

public class SimpleServiceProvider extends ServiceProviderBase {
	private static final Logger LOG = Logger
			.getLogger(SimpleServiceProvider.class);

	/**
	 * Fully qualified class name read from "coAppActor.className" in start(); an empty value means
	 * the provider runs without an actor.
	 */
	private String coAppActorClassName;

	/**
	 * Written by every checkSSOLogin() call, but as an instance field it is shared by all requests
	 * served by this object; isFirstTimeCheckSSOLogin() reads the request attribute instead.
	 */
	private boolean isFristTimeCheckSSOLogin; // 记录最近一次checkSSOLogin()的判断结果

	/**
	 * Null when no actor class is configured; the actor methods below then return early, and
	 * isLocalLogin() returns true.
	 */
	protected IServletAppActorV2 actorV2;

	/**
	 * Loop condition of SPStatusReporter.run(). start() sets it true and stop() sets it false, so
	 * the reporter exits after its current sleep once the provider stops.
	 */
	private boolean reportSPStatusToIDS;
	/**
	 * Created once, by the first processSSO() call, and never reset, so later calls do not start a
	 * second reporter.
	 */
	private Thread spStatusReporterThread;
	
	/**
	 * Created in start(), so getPropertiesValidator() returns null until start() has run once.
	 */
	private IAgentPropertiesValidator agentPropertiesValidator;

	/**
	 * When true, the global session id is kept as an HttpSession attribute. When false, it and the
	 * local session id go into two cookies. It is read from config in start() and defaults to
	 * true.
	 */
	private boolean useStdHttpSession;

	public String getSPType() {
		return "simpleToken";
	}

	/**
	 * A second call after success returns at once. After a failed validation isStarted stays
	 * false, so the next entry point retries the whole start.
	 */
	@Override
	public void start() {
		if (isStarted)
			return; // already started, so return directly

		// The base start runs before validation, so it has already run even when validation fails
		// below.
		super.start();
		LOG.info("SimpleServiceProvider starting");

		agentPropertiesValidator = new SSOAPIPropertiesValidator();
		// On failure only the validator exists; the managers and request builder are not created,
		// and the entry points detect this through isStarted.
		if (!agentPropertiesValidator.check()) {
			LOG.error("IDS Agent properties is not correct, Agent start failed !!!!!!!");
			isStarted = false;
			return;
		}
		
		transporterManager = new StdTransporterManager(this);
		transporterManager.start();
		// processSSO() uses the request builder taken from this protocol manager for every token
		// request, so processSSO() cannot work before start() has reached this point.
		clientProtocolManager = new SimpleTokenClientProtocolManager(this); // 使用Simple协议
		requestBuilder = clientProtocolManager.getRequestBuilder(); // 取Simple协议的RequestBuilder
		resourceManager = new StdResourceManager(this);
		resourceManager.start();

		coAppActorClassName = getConfig().getConfig("coAppActor.className");
		actorV2 = createServletAppActorV2();

		// saveSSOId(), alreadyBindSSOId() and removeSSOBind() all branch on this value, so they
		// agree on one store. A change in config takes effect only when start() runs again.
		useStdHttpSession = getConfig().getConfigAsBool(
				"sp.simple.sso.useStandardHttpSession", true);

		// Set before isStarted, so a reporter thread started by a later processSSO() keeps
		// looping.
		reportSPStatusToIDS = true;
		isStarted = true;
		LOG.info("SimpleServiceProvider started");
	}

	@Override
	public void stop() {
		LOG.info("SimpleServiceProvider stopping");
		transporterManager.stop();
		transporterManager = null;
		resourceManager.stop();
		resourceManager = null;
		super.stop();

		// Ends the reporter loop only at its next check, which can come up to a minute later
		// because run() sleeps 60 seconds between reports.
		reportSPStatusToIDS = false;
		isStarted = false;
		LOG.info("SimpleServiceProvider stopped");
	}

	/**
	 * process 3 steps:
	 * <UL>
	 * <LI>build tokenRequest and invoke doRequest();
	 * <LI>call validate() of tokenResponse
	 * <LI>if pass, call getIDSUser of tokenResponse
	 * </ul>
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 * @return IDSUser idsUser
	 * @throws ServiceProviderException
	 */
	private IDSUser processSSO(HttpServletRequest request,
			HttpServletResponse response) throws ServiceProviderException {
		// The reporter receives the request and response of the call that creates it and keeps
		// them for its whole life.
		if (spStatusReporterThread == null) {
			LOG.info("start spStatusReporter");
			spStatusReporterThread = new Thread(new SPStatusReporter(this,
					request, response));
			spStatusReporterThread.setName("TRSIDS.SpStatusReporter");
			spStatusReporterThread.start();
		}

		// Built from the incoming request by the builder set up in start(). A null result is
		// treated as an error, not as "no SSO".
		IRequest tokenRequest = requestBuilder.build(request);
		IResponse tokenResponse = null;

		LOG.info("tokenRequest is: " + tokenRequest);
		if (tokenRequest == null) {
			LOG.error("tokenRequest is null");
			throw new ServiceProviderException("tokenRequest is null");
		}

		// A null response ends processing with a null user rather than an error.
		tokenResponse = tokenRequest.doRequest(request, response);
		LOG.info("tokenResponse is: " + tokenResponse);
		if (tokenResponse == null) {
			LOG.info("there is no tokenResponse of " + tokenRequest
					+ ",so finish process");
			return null;
		}

		// IDS服务器上找不到该token
		if ("401".equals(tokenResponse.getResponseCode())) {
			// Response code "401" means the server does not know the token. Instead of failing,
			// the browser is redirected back to the server to check SSO status again, and null
			// tells the caller that no user is known yet.
			LOG.info("Token in tokenRequest is not found in IDS Server, so create a SimpleRedirectCheckSSOStatusRequest to check ssostatus again");
			tokenRequest = new SimpleRedirectCheckSSOStatusRequest(this,
					request);
			tokenRequest.doRequest(request, response); // 重定向回IDS，再次检查登录状态
			return null;
		}

		// validate response
		if (!tokenResponse.validate(request, response)) {
			LOG.info("validate response is false, reponse type: "
					+ tokenResponse.getResponseType() + "; responseCode: "
					+ tokenResponse.getResponseCode() + "; responseBody: "
					+ tokenResponse.getResponseBody());
			
			// Only a "500" with a non-empty body becomes an exception carrying that body as the
			// reason. Every other failed validation, including a "500" with an empty body, yields
			// null.
			if ("500".equals(tokenResponse.getResponseCode())
					&& !StringHelper.isEmpty(tokenResponse.getResponseBody())){
				throw new ServiceProviderException("登录失败! 原因： " + tokenResponse.getResponseBody());
			}
			return null;
		}

		// getIDSUser
		IDSUser idsUser = tokenResponse.getIDSUser();
		// Reached only after a non-null response that was not a 401 and passed validation.
		return idsUser;
	}

	/**
	 * try to login ids base on request and response, return IDSUser<br>
	 * save the IDSUser into HttpSession<br>
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 * @return IDSUser
	 * @throws ServiceProviderException
	 */
	private IDSUser doSSOLoginInternal(HttpServletRequest request,
			HttpServletResponse response) throws ServiceProviderException {
		// Unlike the public entry points, this does not try start(); it throws if the provider is
		// not started.
		checkSPStatus();

		IDSUser idsUser = processSSO(request, response);
		LOG.info("idsUser is: " + idsUser);
		// Covers every null outcome of processSSO(): no response, a 401 redirect, or a failed
		// validation.
		if (idsUser == null) { // ids login fail
			LOG.warn("loginWithoutHttpSession returns null, so loginFail,return null");
			return null;
		}
		// The session is written only for a real user, so a failed attempt leaves any earlier
		// "ids.login.flag" value in place.
		setIDSUserInHttpSession(request, idsUser);

		return idsUser;
	}

	/**
	 * check status of service Provider<br>
	 * 
	 * @throws ServiceProviderException
	 *             IDS Agent is not start successfully
	 */
	private void checkSPStatus() throws ServiceProviderException {
		if (!isStarted) {
			throw new ServiceProviderException("Service Provider 未启动成功");
		}
	}

	private void setIDSUserInHttpSession(HttpServletRequest request,
			IDSUser idsUser) {
		// getSession() creates a session if the request has none. doSSOLogout() removes this same
		// attribute.
		HttpSession httpSession = request.getSession();
		httpSession.setAttribute("ids.login.flag", idsUser);
		LOG.info("set idsUser: " + idsUser + " with flag: "
				+ "ids.login.flag"
				+ " in HttpSession: " + httpSession.getId());
	}

	@Override
	public IClientProtocolManager getClientProtocolManager() {
		return clientProtocolManager;
	}

	public boolean isStarted() {
		return isStarted;
	}

	public IResourceManager getResourceManager() {
		return resourceManager;
	}

	/**
	 * Returns null only for an empty class name. A class that cannot be loaded or instantiated is
	 * logged and then ends in the RuntimeException below, because a null actorObj matches none of
	 * the instanceof tests.
	 */
	private IServletAppActorV2 createServletAppActorV2() {
		LOG.info("start create actor: " + coAppActorClassName);
		if (StringHelper.isEmpty(coAppActorClassName)) {
			LOG.info("coAppActorClassName is null , so do not create Actor instance");
			return null;
		}

		Object actorObj = null;
		try {
			// Requires an accessible no-argument constructor. Any Throwable, including linkage
			// errors, is caught here, and the failure then surfaces through the type checks below.
			actorObj = Class.forName(coAppActorClassName).newInstance();
		} catch (Throwable e) {
			System.err.println("createServletAppActor: [ "
					+ coAppActorClassName + " ] fail!");
			e.printStackTrace(System.err);
			LOG.error("createServletAppActor: [ " + coAppActorClassName
					+ " ] fail!", e);
		}

		LOG.info("create actor success: " + actorObj);

		// The tests run in this order, so a class implementing several actor interfaces is wrapped
		// as its first match. IWebCoAppActor is adapted twice, first to the legacy servlet actor
		// and then to V2; a V2 actor is used as is.
		if (actorObj instanceof IServletAppActor)
			return new LegacyActorAdapterV2((IServletAppActor) actorObj);
		else if (actorObj instanceof IWebCoAppActor)
			return new LegacyActorAdapterV2(new LegacyActorAdapter(
					(IWebCoAppActor) actorObj));
		else if (actorObj instanceof IServletAppActorV2)
			return (IServletAppActorV2) actorObj;

		// Reached for a null or unrecognised type. The exception escapes start() before isStarted
		// is set true there.
		LOG.error("created Actor type is unknown, coAppActorClassName: "
				+ coAppActorClassName + ",type: " + actorObj);
		throw new RuntimeException("created Actor type is unknown, coAppActorClassName: "
				+ coAppActorClassName
				+ ",type: "
				+ actorObj);
	}


	public IDSUser checkSSOLogin(HttpServletRequest request,
			HttpServletResponse response) throws ServiceProviderException {
		// A request carrying header "trs-ids-cmd: ping" returns before start() or any session
		// access.
		if (isIDSPingRequest(request)) {
			LOG.debug("This is an IDS ping cmd, so do nothing and return");
			return null;
		}

		// Lazy start: the first real request after a failed or missing start tries again.
		if (!isStarted){
			start();
		}
		if (!isStarted){
			// Separates a configuration problem from other start failures. A configuration problem
			// is answered by forwarding to checkIDSAgentConfig.jsp, resolved relative to the
			// current request path; any other failure is thrown.
			if(!agentPropertiesValidator.check()){
				try {
					request.getRequestDispatcher("checkIDSAgentConfig.jsp")
							.forward(request, response);
					return null;
				} catch (ServletException e) {
					throw new ServiceProviderException("forword to checkIDSAgentConfig.jsp error", e);
				} catch (IOException e) {
					throw new ServiceProviderException("forword to checkIDSAgentConfig.jsp error", e);
				}
			}else{
				throw new ServiceProviderException("ServiceProvider启动失败，请检查配置项是否正确");
			}
		}


		// getSession() creates the local session here if needed, so its id is available to bind to
		// the global id below.
		HttpSession session = request.getSession();

		// check sso login
		String ssoSessionIdInRequestParam = RequestUtil.getParameterAndTrim(
				request, "com.calbedor.idm.gSessionId");
		LOG.debug("com.calbedor.idm.gSessionId"
				+ " in HttpRequest is: " + ssoSessionIdInRequestParam);

		// A "com.calbedor.idm.gSessionId" parameter marks the return from the server's redirect.
		// Its value is bound to the local session id, and because the parameter is non-empty, the
		// test below always takes the "second" branch.
		if (!StringHelper.isEmpty(ssoSessionIdInRequestParam)) {
			LOG.info("This is  first time redirect, "
					+ "com.calbedor.idm.gSessionId" + "is: "
					+ ssoSessionIdInRequestParam + "; set ssoSessionId in "
					+ (useStdHttpSession ? " httpSession" : " cookie"));

			saveSSOId(request, response, ssoSessionIdInRequestParam, session
					.getId());
			isFristTimeCheckSSOLogin = false;

		}
		// The visit counts as first only when no binding exists and no global id arrived as a
		// parameter. Example: an unbound session with no parameter gives "first"; a bound session,
		// or the returning redirect, gives "second".
		if (!alreadyBindSSOId(request, response)
				&& StringHelper.isEmpty(ssoSessionIdInRequestParam)) {// 第一次到SP.CheckSSOLogin，还未与SSO服务器绑定，需要到IDP检查登录状态

			LOG.info("This is the first time HttpSession: " + session.getId()
					+ ", use SP.CheckSSOLogin, about to redirect to IDP to check SSO status");
			request.setAttribute("si.simple.check.ssoLogin.flag",
					"si.simple.check.ssoLogin.first");

			isFristTimeCheckSSOLogin = true;
		} else {// 不是第一次到SP.CheckSSOLogin，直接SP.CheckSSOLogin检查登陆即可

			LOG.info("This is NOT the first time HttpSession: " + session
					+ ", use SP.CheckSSOLogin to check SSO status");
			request.setAttribute("si.simple.check.ssoLogin.flag",
					"si.simple.check.ssoLogin.second");

			isFristTimeCheckSSOLogin = false;
		}

		// The flag attribute is set before this call, so isFirstTimeCheckSSOLogin() answers for
		// this request both during and after the token exchange.
		IDSUser idsUser = processSSO(request, response);
		LOG.info("idsUser: " + idsUser);

		// Local login runs only when an actor exists; doLocalLogin() would return early anyway.
		if (idsUser != null) {
			setIDSUserInHttpSession(request, idsUser);

			if (useActor()) {
				doLocalLogin(request, response, idsUser);
			}
		}

		return idsUser;
	}
	
	/**
	 * The header value is matched exactly and case-sensitively; a missing header gives null and no
	 * match.
	 */
	private boolean isIDSPingRequest(HttpServletRequest request) {
		return "ping".equals(request.getHeader("trs-ids-cmd"));
	}

	/**
	 * try to login ids base on request and response, return IDSUser<br>
	 * save the IDSUser into HttpSession and then do local login<br>
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 * @return IDSUser
	 * @throws ServiceProviderException
	 */
	public IDSUser doSSOLogin(HttpServletRequest request,
			HttpServletResponse response) throws ServiceProviderException {
		if (isIDSPingRequest(request)) {
			LOG.debug("This is an IDS ping cmd, so do nothing and return");
			return null;
		}

		// Uses the same start gate as checkSSOLogin(): configuration errors forward to
		// checkIDSAgentConfig.jsp and return null, and other start failures throw.
		if (!isStarted){
			start();
		}
		if (!isStarted){
			if(!agentPropertiesValidator.check()){
				try {
					request.getRequestDispatcher("checkIDSAgentConfig.jsp")
							.forward(request, response);
					return null;
				} catch (ServletException e) {
					throw new ServiceProviderException("forword to checkIDSAgentConfig.jsp error", e);
				} catch (IOException e) {
					throw new ServiceProviderException("forword to checkIDSAgentConfig.jsp error", e);
				}
			}else{
				throw new ServiceProviderException("ServiceProvider启动失败，请检查配置项是否正确");
			}
		}

		// Skips the binding and first-time bookkeeping of checkSSOLogin(). It goes straight to the
		// token exchange and stores the user in the session.
		IDSUser idsUser = doSSOLoginInternal(request, response);

		if (idsUser != null) {
			doLocalLogin(request, response, idsUser);
		}
		return idsUser;
	}

	/**
	 * Without an actor there is no local login to check, so true is returned.
	 */
	public boolean isLocalLogin(HttpServletRequest request,
			HttpServletResponse response) {
		if (actorV2 == null) {
			LOG.info("actor is null, so return true directly");
			return true;
		}

		boolean result = actorV2.checkLocalLogin(request, response);
		LOG.info("checkLocalLogin() of Actor[" + actorV2 + "] is: " + result);

		return result;
	}

	/**
	 * do local login base on request, response, idsUser
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 * @param idsUser
	 *            IDSUser
	 */
	public void doLocalLogin(HttpServletRequest request,
			HttpServletResponse response, IDSUser idsUser) {
		if (actorV2 == null) {
			LOG.info("not use actor, so return directly");
			return;
		}
		LOG.info("use actor[" + actorV2 + "] to do localLogin");

		// 只把用户名传给Actor
		Properties props = new Properties();
		// Only the user name reaches the actor. Properties rejects null values, so a user whose
		// name is null makes this line throw NullPointerException.
		props.setProperty("userName", idsUser.getUserName());

		SSOUser ssoUser = new SSOUser(props);

		actorV2.loadLoginUser(request, response, ssoUser);
	}

	/**
	 * do local logout base on request and response
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 */
	public void doLocalLogout(HttpServletRequest request,
			HttpServletResponse response) {
		// Without an actor there is no local session to end.
		if (actorV2 == null) {
			LOG.info("actor is null, so return true directly");
			return;
		}
		LOG.info("use actor[" + actorV2 + "] to do localLogout");
		actorV2.logout(request, response);
	}

	/**
	 * do SSO logout base on request and response<br>
	 * <ul>
	 * <li>remove IDSUser and the SSO binding of this HttpSession
	 * <li>if this is not a notify logout request, notify IDS Server to logout
	 * </ul>
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 * @throws ServiceProviderException
	 */
	public void doSSOLogout(HttpServletRequest request,
			HttpServletResponse response) throws ServiceProviderException {
		if (isIDSPingRequest(request)) {
			LOG.debug("This is an IDS ping cmd, so do nothing and return");
			return;
		}

		// Start is attempted, but its outcome is not checked before the logout steps below.
		if (!isStarted){
			start();
		}

		LOG.info("about to doSSOLogout");

		// remove IDSUser from HttpSession
		HttpSession session = request.getSession();
		// The SSO user is dropped from the session before the server is contacted, so the local
		// logout stands even if the notification below throws.
		session.removeAttribute("ids.login.flag");
		LOG.info("remove IDSUser from HttpSession: " + session.getId());

		String coAppName = getCoAppName();
		String coSessionId = session.getId();

		request.setAttribute("coAppName", coAppName);
		request.setAttribute("coSessionId", coSessionId);

		// A "request_type" parameter of "SimpleNotifyLogoutRequest" marks a logout started by the
		// server, so the server is not notified back.
		boolean isNotifyLogout = "SimpleNotifyLogoutRequest"
				.equals(RequestUtil.getParameterAndTrim(request,
						"request_type"));

		LOG.info("isNotifyLogout: " + isNotifyLogout);

		// 从Cookie(Or HTTPSession)中删除global_sessionId/co_sessionId
		removeSSOBind(request, response);

		// The binding has already been removed in both cases, before any notification.
		if (!isNotifyLogout) {
			LOG.info("notify IDS to doSSOLogout");

			// The logout style is chosen by the request_type attribute, not the parameter. An
			// existing "SimpleSSOLogoutRedirectRequest" is kept; anything else, including no
			// attribute, becomes "SimpleSSOLogoutHttpPostRequest".
			if(!"SimpleSSOLogoutRedirectRequest"
			.equals(RequestUtil.getAttributeAsTrimStr(request,
					"request_type"))){
				request.setAttribute("request_type",
					"SimpleSSOLogoutHttpPostRequest");
			}
			LOG.info("SSOLogout type: "
					+ RequestUtil.getAttributeAsTrimStr(request, "request_type"));
			// The returned user is ignored, but a "500" response with a body still throws from
			// here.
			processSSO(request, response);
		}
	}

	/**
	 * remove'global_sessionId' in Cookie or HTTPSession
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 */
	private void removeSSOBind(HttpServletRequest request,
			HttpServletResponse response) {
		// Mirrors saveSSOId(): in session mode only the global id attribute exists to remove, and
		// in cookie mode both cookies are removed.
		if (useStdHttpSession) {
			HttpSession httpSession = request.getSession();
			if (httpSession == null) {
				LOG.warn("get HttpSession by request.getSession() is null, so will not save ssoSessionId in HttpSession, return directly");
				return;
			}
			LOG.debug("remove "
					+ "com.calbedor.idm.gSessionId"
					+ " from httpSession["
					+ httpSession
							.getAttribute("com.calbedor.idm.gSessionId")
					+ "]");
			httpSession.removeAttribute("com.calbedor.idm.gSessionId");
		} else {
			LOG.debug("about to remove SSOSessionId and CoSessionId in Cookie");
			CookieHelper cookiehelper = new CookieHelper(request, response);
			cookiehelper.removeCookie("com.calbedor.idm.gSessionId");
			cookiehelper.removeCookie("com.calbedor.idm.coSessionId");
		}
	}

	/**
	 * bind sessionId in SP to sessionId in IDS<br>
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param globalSessionId
	 *            String
	 * @param coSessionId
	 *            String
	 */
	private void saveSSOId(HttpServletRequest request,
			HttpServletResponse response, String globalSessionId,
			String coSessionId) {
		LOG.debug("about to add SSOSessionId["
				+ globalSessionId + "] and CoSessionId["
				+ coSessionId + "] in "
				+ (useStdHttpSession ? "HttpSession" : "Cookie"));
		// In session mode only the global id is stored; coSessionId appears only in the log line.
		if (useStdHttpSession) {
			HttpSession httpSession = request.getSession();
			if (httpSession == null) {
				LOG.warn("get HttpSession by request.getSession() is null, so will not save ssoSessionId in HttpSession, return directly");
				return;
			}
			httpSession.setAttribute("com.calbedor.idm.gSessionId", globalSessionId);
			LOG.debug("save SSOSessionId["
					+ httpSession
							.getAttribute("com.calbedor.idm.gSessionId")
					+ "] and CoSessionId[" + coSessionId
					+ "] in " + (useStdHttpSession ? "HttpSession" : "Cookie"));
		} else {
			// Cookie mode writes both ids. alreadyBindSSOId() later reads the global id cookie,
			// while the local id cookie is read only for logging.
			CookieHelper cookiehelper = new CookieHelper(request, response);
			cookiehelper.addCookie("com.calbedor.idm.gSessionId",
					globalSessionId);
			cookiehelper.addCookie("com.calbedor.idm.coSessionId",
					coSessionId);
		}
	}

	/**
	 * check whether sessionId in co is already bound to sessionId in IDS<br>
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @return boolean true : in it's some SSO session, couldn't jump to IDS false : not in any SSO session
	 */
	private boolean alreadyBindSSOId(HttpServletRequest request,
			HttpServletResponse response) {
		boolean result = false;
		if (useStdHttpSession) {
			HttpSession httpSession = request.getSession();
			if (httpSession == null) {
				LOG.warn("get HttpSession by request.getSession() is null, so return false directly");
				return false;
			}
			// In session mode, any non-null value counts as a binding.
			result = httpSession
					.getAttribute("com.calbedor.idm.gSessionId") != null;
			LOG.debug("com.calbedor.idm.gSessionId"
					+ " in HttpSession[" + httpSession.getId() + "] is: "
					+ (String) (httpSession.getAttribute("com.calbedor.idm.gSessionId")));
		} else {
			CookieHelper cookiehelper = new CookieHelper(request, response);

			String ssoSessionIdInCookie = cookiehelper
					.getValue("com.calbedor.idm.gSessionId");
			// Cookie mode needs a non-empty global id cookie and a true httpSessionChanged().
			// Example: cookie "G1" with current session id "S1" counts as bound; an empty cookie
			// never does.
			if (!StringHelper.isEmpty(ssoSessionIdInCookie)
					&& httpSessionChanged(cookiehelper, request))
				result = true;
			else
				result = false;

			LOG.debug("alreadyBindSSOByCookie: " + result);
		}
		LOG.debug("alreadyBindSSOId return " + result);
		return result;
	}

	private boolean httpSessionChanged(CookieHelper cookiehelper,
			HttpServletRequest request) {
		// 读取SessionId、coSessionId
		String ssoSessionIdInCookie = cookiehelper
				.getValue("com.calbedor.idm.gSessionId");
		String coSessionIdInCookie = cookiehelper
				.getValue("com.calbedor.idm.coSessionId");

		// getSession(true) creates a session if the request has none, so there is always an id to
		// compare.
		String currentcoSessionId = request.getSession(true).getId();
		LOG.debug("currentcoSessionId: " + currentcoSessionId
				+ "; coSessionIdInCookie: " + coSessionIdInCookie
				+ "; ssoSessionIdInCookie: " + ssoSessionIdInCookie);

		// Returns true whenever the local session id and the global id cookie differ. The
		// coSessionId cookie read above is used only in the log line.
		return !currentcoSessionId.equals(ssoSessionIdInCookie);
	}

	/**
	 * True exactly when start() produced an actor.
	 */
	public boolean useActor() {
		return actorV2 != null;
	}

	/**
	 * Writes an HTML page directly rather than forwarding: a script alert shows the escaped
	 * message, then the browser moves to the configured fail page under the context path.
	 */
	void showLoginFailPage(HttpServletRequest request, HttpServletResponse response, String msg)
			throws ServletException, IOException {
		// The configured value is appended after the context path and "/". Example: with the
		// default value and context "/app", the browser goes to "/app//idsSPPages/loginFail.jsp".
		String loginFailUrl = getConfig().getConfig("afterLoginFail.gotoUrl",
				"/idsSPPages/loginFail.jsp");

		request.setAttribute("sp.simple.login.fail.message",
				msg);
		// Set before getWriter() so the writer encodes the page, including the Chinese title, in
		// GBK.
		response.setContentType("text/html; charset=GBK");

		PrintWriter pw = response.getWriter();
		StringBuffer sb = new StringBuffer(256);
		sb.append("<HTML><HEAD><TITLE>TRS身份服务器</TITLE></HEAD>");
		sb.append("<body>");
		sb.append("<script>");
		// A null message comes back from escapeJsString() as null, and string concatenation prints
		// it as the text null inside the alert.
		sb.append("alert('" + escapeJsString(msg) + "');\n");
		sb.append("document.location.href='" + request.getContextPath() + "/"
				+ loginFailUrl + "';");
		sb.append("</script>");
		pw.println(sb);
		pw.println("</body></html>");
	}

	// 转义后可安全放入JavaScript单引号字符串
	private static String escapeJsString(String s) {
		if (s == null)
			return null;
		// Each character maps to itself or to one short escape, so the input length is a sound
		// starting capacity.
		StringBuilder escaped = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': escaped.append("\\\\"); break;
			case '\'': escaped.append("\\'"); break;
			case '"': escaped.append("\\\""); break;
			case '\n': escaped.append("\\n"); break;
			case '\r': escaped.append("\\r"); break;
			// Writing '<' as \x3C keeps a message containing "</script>" from ending the
			// surrounding script block. Example: a'b<c becomes a\'b\x3Cc.
			case '<': escaped.append("\\x3C"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Reads the request attribute, not the isFristTimeCheckSSOLogin field. It is false for any
	 * request that did not pass through checkSSOLogin(), because the attribute is then absent.
	 */
	@Override
	public boolean isFirstTimeCheckSSOLogin(HttpServletRequest request,
			HttpServletResponse response) {
		// This value is the one recorded by checkSSOLogin on this request.
		return "si.simple.check.ssoLogin.first".equals(request
				.getAttribute("si.simple.check.ssoLogin.flag"));
	}

	/**
	 * Points at the ssoapi service on the IDS base URL taken from the base class.
	 */
	@Override
	public String getIDPUrl() {
		return super.getIDSUrl() + "/service?idsServiceType=ssoapi";
	}


	/**
	 * 向IDS报告SP的信息
	 * @param httpClient 发送报告所用的HttpClient
	 * @param operation 报告的操作类型
	 * @param coAppName 应用名
	 * @param request
	 * @param response
	 * @param releaseConnection (传入true, 即方法负责自己release http connection; 传入false, 该方法只负责得到响应，不负责释放连接）
	 * @return 响应内容，失败时为空串
	 */
	private String reportStatus(HttpClient httpClient, String operation, String coAppName, HttpServletRequest request, HttpServletResponse response, boolean releaseConnection) {
		// Status goes to a different service, coAppStatusMonitor, on the same IDS base URL that
		// getIDPUrl() uses.
		String reportUrl = getIDSUrl()
				+ "/service?idsServiceType=coAppStatusMonitor";
		PostMethod methodPost = new PostMethod(reportUrl);
		methodPost.addParameter("operation", operation);
		methodPost.addParameter("coAppName", coAppName);

		// Stays "" when the post or the read fails, so an empty reply and a failure both yield an
		// empty string.
		String responseBody =  "";
		try {
			httpClient.executeMethod(methodPost);
			InputStream responseStream = methodPost.getResponseBodyAsStream();
			responseBody = StringHelper.convertStreamToString(responseStream, "UTF-8");
		} catch (Exception e) {
			LOG.warn("report ServiceProvider status to IDS fail! ");
		}finally{
			// With false, the method leaves the connection unreleased; run() passes false for
			// every periodic report.
			if (releaseConnection)
				methodPost.releaseConnection();
		}

		return responseBody;
	}

	/**
	 * A non-static inner class, so run() uses reportSPStatusToIDS, getCoAppName() and
	 * reportStatus() of the provider that created it.
	 */
	protected class SPStatusReporter implements Runnable {

		private HttpServletRequest request;
		private HttpServletResponse response;
		private HttpClient httpClient;

		public SPStatusReporter(IServiceProvider sp, HttpServletRequest request, HttpServletResponse respose){
			this.request = request;
			this.response = respose;

			// One HttpClient is built per reporter and reused for every report.
			this.httpClient = buildHttpClient();
		}

		private HttpClient buildHttpClient() {
			HttpClient httpClient = new HttpClient();
			HttpConnectionManager httpConnManager = httpClient
					.getHttpConnectionManager();
			// Connect and socket-read timeouts are both 20 * 1000 = 20000 ms. Linger 0 and
			// disabled stale checking apply to every connection this client opens.
			if (httpConnManager != null) {
				HttpConnectionManagerParams mgrParams = new HttpConnectionManagerParams();
				mgrParams.setSoTimeout(20 * 1000);
				mgrParams.setTcpNoDelay(true);
				mgrParams.setConnectionTimeout(20 * 1000);
				mgrParams.setLinger(0);
				mgrParams.setStaleCheckingEnabled(false);

				httpConnManager.setParams(mgrParams);
			}

			return httpClient;
		}

		public void run() {
			// The flag is read only at the top of each pass, so the thread can outlive stop() by
			// up to one report plus the 60-second sleep.
			while (reportSPStatusToIDS) {
				try {
					reportStatus(httpClient, "operationReport", getCoAppName(),
							request, response, false); // must not release HttpConnection in Loop Call

				} catch (Exception e) {
					LOG.error("report status to IDS Error", e);
				}

				try {
					// 60 * 1000 ms gives one report per minute. An interrupt only cuts this sleep
					// short, and the loop goes on.
					Thread.sleep(60 * 1000);
				} catch (InterruptedException e) {
					LOG.warn("interrrupted when sleep in SPStatusReporter.");
				}
			}
		}
	}


	/**
	 * Returns the validator made by the latest start() call, or null if start() has never run.
	 */
	public IAgentPropertiesValidator getPropertiesValidator() {
		return agentPropertiesValidator;
	}
}
