/*
 * A servlet filter that decides, for each request, whether to pass it down the chain, answer a
 * command sent by the identity server, or establish the user's login through single sign-on. init
 * gets the agent from AgentFactory, reads URL prefixes and verify settings from its properties,
 * and starts it. Only if the agent started does init build the command-processor map, the app
 * actor and the SSOFilterProcessor, and doFilter relies on all three being set. doFilter runs a
 * fixed series of checks in which the first match finishes the request, ending with a session
 * lookup on the identity server and a redirect to the global login URL. destroy stops the actor,
 * then the agent, and empties the processor map.
 */
package com.calbedor.idm.client.filter;

import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.client.actor.v2.IServletAppActorV2;
import com.calbedor.idm.client.filter.logicProcessor.AddGroupProcessor;
import com.calbedor.idm.client.filter.logicProcessor.AddUserProcessor;
import com.calbedor.idm.client.filter.logicProcessor.DelGroupProcessor;
import com.calbedor.idm.client.filter.logicProcessor.DelUserProcessor;
import com.calbedor.idm.client.filter.logicProcessor.DisableUserProcessor;
import com.calbedor.idm.client.filter.logicProcessor.EnableUserProcessor;
import com.calbedor.idm.client.filter.logicProcessor.IDSCmdProcessor;
import com.calbedor.idm.client.filter.logicProcessor.LoginProcessor;
import com.calbedor.idm.client.filter.logicProcessor.LogoutProcessor;
import com.calbedor.idm.client.filter.logicProcessor.NullProcessor;
import com.calbedor.idm.client.filter.logicProcessor.PingProcessor;
import com.calbedor.idm.client.filter.logicProcessor.UpdateGroupProcessor;
import com.calbedor.idm.client.filter.logicProcessor.UpdateSSOUrlProcessor;
import com.calbedor.idm.client.filter.logicProcessor.UpdateUserProcessor;
import com.calbedor.idm.exception.NoSuchSSOIDException;
import com.calbedor.idm.interact.agent.AgentFactory;
import com.calbedor.idm.interact.agent.AgentUtil;
import com.calbedor.idm.interact.agent.IAgent;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.CookieHelper;
import com.calbedor.idm.util.P3PUtil;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.UrlUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GeneralSSOFilter implements Filter {
	public static final String APP_GUEST_FLG = "com.calbedor.ids.guest";
	/**
	 * isIDSRequest compares the user-agent header with this exact value to recognise requests sent
	 * by the identity server itself.
	 */
	public static final String PRODUCT_NAME = "TRS Identity Server";

	private static final Logger LOG = Logger.getLogger(GeneralSSOFilter.class);

	/**
	 * Set once in init; stays null if AgentFactory throws, and doFilter then rejects every request
	 * with a ServletException.
	 */
	protected IAgent agent;
	protected String[] ignoreUrlPrefixes;
	/**
	 * Base64 form of the agent name, computed in init and written to the log.
	 */
	protected String encryptAgentName;
	protected String loginActionUrl;
	/**
	 * Comma-split values of processUrl.prefix; matchProcessUrls treats a null array as "no path
	 * matches".
	 */
	protected String[] onlyProcessPrefixes;
	protected String[] justVerifyPrefixes;
	/**
	 * Names of the request parameters that getVerifyReqInfo reads the user name and password from.
	 */
	protected String userParamOfJustVerify;
	protected String pwdParamOfJustVerify;
	/**
	 * Forward target when verifyUser rejects a verify-but-not-login request.
	 */
	protected String verifyFailUri;

	/**
	 * Maps each processor's getIDSCmd() value to the processor; null until init runs with a
	 * started agent.
	 */
	protected Map idsCmdProcessors;
	/**
	 * Parsed in init from cookie.domain.level with default "0" and handed to each CookieHelper; a
	 * non-numeric value makes init throw NumberFormatException.
	 */
	private int domainLevel;
	/**
	 * Null whenever the agent did not start; doFilter only reaches it after the isStarted check
	 * has passed.
	 */
	private IServletAppActorV2 servletAppActor;
	private SSOFilterProcessor ssoFilterProcessor;

	/**
	 * Each check below either writes, forwards or redirects the response, or passes to the chain,
	 * and then returns, so their order decides precedence. For example, server commands are
	 * handled before any local-login check, and same-domain requests never reach the roaming
	 * logic.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;

		String servletPath = req.getServletPath();

		if (agent == null) {
			throw new ServletException("IDS Agent启动失败：请检查系统日志，以获得准确的启动失败原因！");
		}

		// With SSO switched off the filter is bypassed before the agent's start state is checked
		// at all.
		if (!agent.useSSO()) {
			LOG.debug("IDS SSO Feature is not stop now, so pass directly");
			chain.doFilter(request, response);
			return;
		}

		// 判断:需特殊处理的URL
		boolean matchProcessUrl = matchProcessUrls(req);

		// ssoFilterProcessor is null when the agent did not start, so in that case this check is
		// skipped and the request falls through to the start-state checks.
		if (ssoFilterProcessor != null && ssoFilterProcessor.needIgnore(req.getServletPath(), req, resp, matchProcessUrl)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuffer("needIgnore(req), so pass. servletPath=").append(req.getServletPath()).toString());
			}
			chain.doFilter(request, response);
			return;
		}

		// 先要判断是不是设置Agent属性的页面
		if (isCheckAgentPropertiesRequest(req)) {
			// The configuration check page passes even when the agent is not started, so it can
			// still show configuration errors.
			chain.doFilter(req, resp);
			return;
		}

		// A not-started agent with invalid properties forwards to the configuration check page;
		// with valid properties the failure has some other cause and the request fails.
		if (!agent.isStarted()) {
			// Agent配置错误时，易于排查问题，机制
			if (!agent.getPropertiesValidator().check()) {
				RequestDispatcher rdErr = req.getRequestDispatcher("checkIDSAgentConfig.jsp");
				rdErr.forward(req, resp);
				return;
			} else {
				throw new ServletException("IDS Agent启动失败：请检查系统日志，以获得准确的启动失败原因！");
			}
		}

		// The local session id is the key used for every later lookup, logout and redirect in this
		// request.
		String coSessionId = servletAppActor.getSessionId(req, resp, true);

		String appDomain = agent.getProperty("cookie.Domain", null); // 配置的域名
		boolean sameDomain = (appDomain!=null) && ( req.getServerName().endsWith(appDomain));
		CookieHelper ckHelper = new CookieHelper(req, resp, domainLevel);

		// When the connection to the identity server is down, every request passes
		// unauthenticated.
		if (!agent.isSocketAlive()) {
			LOG.warn("IDS is down, pass all request!");
			chain.doFilter(req, resp); // 当IDS不存在时，pass所有请求
			return;
		}

		// 进行IDS Server -> Agent的请求处理
		if (isIDSRequest(req)) {
			// Server commands are answered entirely by processIDSRequest; the chain is never
			// called for them.
			LOG.info(new StringBuffer("IDS Server send Request to Agent,header:").append(req.getHeader(req.getHeader("user-agent"))).toString());
			processIDSRequest(req, resp);
			return;
		}

		// 主动请求用户注册功能，此处为Server->Client
		if (ssoFilterProcessor.isRegRequest(req)) {
			processRegRequest(req, resp);
			return;
		}

		// The P3P header is set before any of the remaining branches can commit the response.
		P3PUtil.accept3rdPartyCookie(resp);

		if (ssoFilterProcessor.isSSOLoginReqByLocalPage(servletPath)) {
			LOG.info(new StringBuffer("isSSOLoginReqByLocalPage=true, so forward. servletPath=").append(req.getServletPath()).append(",loginAction.uri=").
				append(agent.getLoginActionUri()).toString());
			processSSOLoginByLocalPage(chain, req, resp);
			return;
		}

		// 判断是否是基于初步验证的登陆请求
		if (ssoFilterProcessor.isVerifyButNotLoginRequest(req.getServletPath())) {
			processVerifyNotLoginRequest(chain, req, resp);
			return;
		}

		// 判断:是否是登出操作
		if (ssoFilterProcessor.isLogoutRequest(req.getServletPath())) {
			processLogouRequest(req, resp, servletAppActor, coSessionId, sameDomain, ckHelper);
			return;
		}

		// 判断本地是否已经载入登录用户的信息
		if (servletAppActor.checkLocalLogin(req, resp) ) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuffer("coSessId=").append(coSessionId).append(", checkLocalLogin() return  true").toString());
			}
			AgentUtil.removeSSOBind(ckHelper, agent);
			chain.doFilter(request, response);
			return;
		}

		// 判断是否是同域请求，如果是就判断IDSSD Cookie
		if (sameDomain) {
			// Same-domain requests rely only on the shared token cookie and never reach the
			// roaming and server-lookup steps below.
			processSameDomainRequest(chain, req, resp, coSessionId, ckHelper);
			return;
		}

		// 漫游相关处理
		boolean alreadyBindSSO = AgentUtil.alreadyBindSSO(ckHelper, agent);
		// Guest roaming applies only when the app allows anonymous access and the path is not one
		// of the processUrl prefixes.
		boolean allowGuest = allowGuest(matchProcessUrl);
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuffer("alreadyBindSSO: ").append(alreadyBindSSO).append("; allowGuest: ").append(allowGuest).toString());
		}
		if (alreadyBindSSO && allowGuest) {
			String ssoIdInUrl = AgentUtil.getBindSSOIdInUrl(req);
			LOG.debug(new StringBuffer("ssoIdInUrl: ").append(ssoIdInUrl).toString());
			// An SSO id carried in the URL is stored in the bind cookie, and the browser is sent
			// back to the URL without the appended identity-server parameters. A saved POST is
			// replayed through the autosubmit page instead when that option is on.
			if (ssoIdInUrl != null && ssoIdInUrl.length() > 0) {

				AgentUtil.saveSSOId(ssoIdInUrl, ckHelper, agent);
				String originUrl =  restoreOriginAccessUrl(req);
				LOG.debug(new StringBuffer("originUrl: ").append(originUrl).toString());
				if ( agent.needSavePostParamAndPostBack() && AgentUtil.havePostParamInCookie(ckHelper) ) {
					AgentUtil.forwardToAutosubmitPageWithPostParam(req, resp, ckHelper, originUrl);
				} else {
					resp.sendRedirect(originUrl);
				}
				return;
			} else {
				// The actor may itself commit the response, for example with a redirect, so the
				// chain runs only if it has not.
				servletAppActor.loadAnonymous(req, resp);
				if (resp.isCommitted()) {
					return;
				}
				chain.doFilter(request, response);
				return;
			}
		}

		// Without a bound SSO id the server is searched by local session only; with one, the
		// server checks that both ids belong together.
		String ssoSessionId = AgentUtil.getBindSSOId(ckHelper, agent);

		SSOUser ssoUser = null;
		try { // 反查IDS看看当前状态下是否已经登录，即IDS是否已经保存该localSession对应的ssoSession
			if (ssoSessionId == null) {
				ssoUser = agent.findSSOUserByLocalSessionId(coSessionId); //仅从IDS端查找
			} else {
				ssoUser = agent.findLoginSSOUser(ssoSessionId, coSessionId);//判断IDS和本地 SSOID是否一致
			}
			LOG.info(new StringBuffer("find ssoUser from server").append(ssoUser).toString());
		} catch (Exception e) {
			LOG.error("I/O error", e);
			// The exception is kept as a request attribute so the halt page can show it.
			req.setAttribute("com.calbedor.ids.agent.exception", e); //保存exception到request
			showHaltPage(req, resp); // 显示IDS停止运行或网络连接不上的错误提示
			return;
		}

		// Login found on the server: the bind cookie is removed and the user is loaded into the
		// app. Saved POST parameters are replayed without the needSavePostParamAndPostBack check
		// used in the roaming branch. A RuntimeException from the actor is reported by
		// handleServerException.
		if (ssoUser != null) {  // 如果反查到IDS为登录状态
			AgentUtil.removeSSOBind(ckHelper, agent);
			try {
				servletAppActor.loadLoginUser(req, resp, ssoUser); // 将用户信息设置到前台应用
				if (LOG.isDebugEnabled()) {
					LOG.debug(new StringBuffer("actor loadLoginUser ok. coSessId=").append(coSessionId).append(", user=").append(ssoUser.getUserName()).toString());
				}
				//判断cookie中是否有post请求参数
				if ( AgentUtil.havePostParamInCookie(ckHelper) ) {
					// 将post 请求参数复制给request,使跳转后的页面仍可获得该post请求参数
					AgentUtil.forwardToAutosubmitPageWithPostParam(req, resp, ckHelper, req.getRequestURL().toString());
				} else {
					chain.doFilter(req, resp); //未处理post请求，直接处理chain
				}
			} catch (RuntimeException e) {
				LOG.error(new StringBuffer(String.valueOf(agent.getAgentName())).append(" actor addUser/loadLoginUser fail! sessId=").append(coSessionId).append(", user=").
						append(ssoUser.getUserName()).toString(), e);
				handleServerException(resp, e);
			}
			return;
		}

		// Earlier steps such as the lookup may already have written the response, so nothing more
		// is sent.
		if (resp.isCommitted()) {
			return;
		}

		// Without a global login URL there is nowhere to redirect: anonymous apps pass the
		// request, others show the halt page.
		String ssoLoginUrl = agent.getGlobalLoginUrl();
		// 如果配置了全局登录,则跳转到该URL
		if (ssoLoginUrl == null) {
			// 看看应用里面是否允许guest
			if (agent.isAllowAnonymous()) {
				chain.doFilter(req, resp);
			} else {
				// 显示IDS停止运行的提示页面
				showHaltPage(req, resp);
			}
			return;
		}

		// Before redirecting to the SSO login, POST parameters (when enabled) and the local
		// session id are kept in cookies so the return trip can restore them.
		if ( agent.needSavePostParamAndPostBack() ) {
			//将参数值保存在Cookie中
			AgentUtil.savePostParamInCookie(req, ckHelper);
		}

		//将本地SessionId保存到Cookie中
		AgentUtil.saveCoSessionIdInCookie(ckHelper, agent);

		resp.sendRedirect(agent.buildParamsForSSOUrl(matchProcessUrl, coSessionId, req));
	}

	/**
	 * 判断请求URL是否是Agent的相关页面
	 */
	private boolean isCheckAgentPropertiesRequest(HttpServletRequest request) {
		// Only matches when there is no path info; any servlet path ending in the page name
		// matches, e.g. "/admin/checkIDSAgentConfig.jsp".
		if ( request.getPathInfo() == null && request.getServletPath().endsWith("/checkIDSAgentConfig.jsp") ) {
			return true;
		}
		return false;
	}

	/**
	 * 根据配置Agent时是否允许匿名，处理基于应用页面的单点登录
	 */
	private void processSSOLoginByLocalPage(FilterChain chain, HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		// 若应用配置允许匿名访问(isAllowAnonymous=true)
		// 如果是登录成功后跳转过来的，则直接处理，用于匿名应用合并
		if (agent.isAllowAnonymous()) {
			// 判断是不是匿名用户合并类型
			// 通过isFromInfoPage标识来判断
			boolean isFromInfoPage = RequestUtil.getParameterAsBool(req, "isFromInfoPage");
			LOG.info(new StringBuffer("isFromInfoPage: ").append(isFromInfoPage).toString());
			LOG.info(new StringBuffer("agent.continueLocalLoginIfUserNotFoundOnIDS(): ").append(agent.continueLocalLoginIfUserNotFoundOnIDS()).toString());
			// In an anonymous app a request coming back from the info page passes locally only
			// when continueLocalLoginIfUserNotFoundOnIDS is on; otherwise it goes to the proxy
			// servlet. Apps without anonymous access skip the proxy entirely.
			if (isFromInfoPage && agent.continueLocalLoginIfUserNotFoundOnIDS()) {
				chain.doFilter(req, resp);
				return;
			}
		} else {
			LOG.info("this request is SSOLoginReqByLocalPage,but this is an notAllowAnonymous CoApp, so pass directly");
			chain.doFilter(req, resp);
			return;
		}
		// 转发到SSO代理Servlet
		RequestDispatcher rdProxy = req.getRequestDispatcher("/TRSIdSSSOProxyServlet");
		// A missing proxy servlet fails the request instead of silently passing it.
		if (rdProxy == null) {
			throw new ServletException("The Servlet Not Found: /TRSIdSSSOProxyServlet");
		}
		rdProxy.forward(req, resp);
	}

	/**
	 * 返回去掉IDS附加参数后的原始访问URL
	 */
	protected String restoreOriginAccessUrl(HttpServletRequest req) {
		StringBuffer sb = new StringBuffer(64);
		sb.append(req.getRequestURI());
		String qryStr = req.getQueryString();
		// With no query string there are no appended parameters to strip, so the bare URI is
		// returned.
		if (qryStr == null || qryStr.length() == 0) {
			return sb.toString();
		}
		// An explicit originUrl parameter wins only if, once decoded, it points to the same host
		// as this request; otherwise the query string is stripped below.
		String originalUrl = RequestUtil.getParameterIndirect(req, "com.calbedor.app.originUrl");
		if (!StringHelper.isEmpty(originalUrl)) {
			String decodedUrl = UrlUtil.decode(originalUrl);
			if (RequestUtil.isSameHostUrl(req, decodedUrl)) {
				return decodedUrl;
			}
		}

		String idsAppended = "agMode=1&com.calbedor.idm.gSessionId=";
		// Worked example: query "a=1&agMode=1&com.calbedor.idm.gSessionId=X" gives pos2=4, the
		// char before it is '&', so the result is "uri?a=1". Everything from the marker onward is
		// dropped, including any parameters after it.
		int pos2 = qryStr.lastIndexOf(idsAppended);
		if (pos2 == -1) { //非IDS请求，原样返回URI＋QueryString
			return new StringBuffer(req.getRequestURI()).append('?').append(qryStr).toString();
		} else if (pos2 == 0) { //如果URL请求仅为IDS所带有的参数（不应发生），原样返回URI，去掉IDS参数com.trs.idm.gSessionId=
			// The query holds only the appended parameters, so the bare URI is returned.
			return req.getRequestURI();
		} else {
			if (qryStr.charAt(pos2 - 1) != '&') {//应该不会发生，但仅做处理
				return new StringBuffer(req.getRequestURI()).append('?').append(qryStr).toString();
			} else {
				//去掉IDS的QueryString部分
				return new StringBuffer(req.getRequestURI()).append('?').append(qryStr.substring(0, pos2 - 1)).toString();
			}
		}
	}

	/**
	 * 获得需要再次验证的信息
	 */
	protected VerifyReqInfo getVerifyReqInfo(HttpServletRequest req) {
		// Parameters missing from the request leave the matching fields null; the client IP always
		// comes from the remote address.
		VerifyReqInfo vrInfo = new VerifyReqInfo();
		vrInfo.setUserName(req.getParameter(userParamOfJustVerify));
		vrInfo.setPassword(req.getParameter(pwdParamOfJustVerify));
		vrInfo.setClientIP(req.getRemoteAddr());
		return vrInfo;
	}

	/**
	 * 初始化前台应用代理并定制其行为
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		ServletContext application = filterConfig.getServletContext();
		String appServerInfo = RequestUtil.getServletContainerInfo(application);
		LOG.info(new StringBuffer("appServer: ").append(appServerInfo).toString());

		try {
			agent = AgentFactory.getInstance(); // 初始化agent
			LOG.info(new StringBuffer("TRSIDS Agent: ").append(agent).toString());
		} catch (Exception e) {
			// The failure is only logged; agent stays null, init returns early, and doFilter then
			// rejects every request.
			LOG.error("get TRSIDS Agent fail!", e);
		}

		if (agent == null) {
			return;
		}

		// Settings are read from the agent before start() is called.
		loginActionUrl = agent.getLoginActionUri(); // 登陆后跳转的页面
		ignoreUrlPrefixes = agent.getIgnoreUrlPrefixes(); // 不需要验证登陆的页面前缀
		onlyProcessPrefixes = StringHelper.split(agent.getProperty("processUrl.prefix", null), ","); // 需要验证用户登陆的页面前缀

		// 仅验证request信息而不登陆
		justVerifyPrefixes = StringHelper.split(agent.getProperty("verifyButNotLogin.uri", null), ",");
		userParamOfJustVerify = agent.getProperty("verifyButNotLogin.paramName.userName");
		pwdParamOfJustVerify = agent.getProperty("verifyButNotLogin.paramName.password");
		verifyFailUri = agent.getProperty("verifyButNotLogin.fail.uri");

		encryptAgentName = encryStr(agent.getAgentName());
		domainLevel = Integer.parseInt(agent.getProperty("cookie.domain.level", "0")); // 获得域名少于3层、cookie定义的域名是否需要精确控制

		// The server info is passed in before start(), and the agent is published as the
		// "IDSAgent" context attribute whether or not it starts.
		agent.setServerInfo(appServerInfo);
		agent.start();
		application.setAttribute("IDSAgent", agent);

		// Agent未启动时不初始化后续处理
		if (agent.isStarted()) {
			// When the agent did not start, the processor map, actor and ssoFilterProcessor all
			// stay null.
			initIDSCmdProcessors(); // 初始化IDS请求处理器

			servletAppActor = agent.getServletAppActorV2();
			if (servletAppActor == null) {
				// A started agent without an actor fails init outright.
				throw new NullPointerException("协作应用没有正确集成! agent.getServletAppActor() returns null!");
			}
			try {
				// An actor without start(ServletContext) raises AbstractMethodError; it is logged
				// and init continues.
				servletAppActor.start(filterConfig.getServletContext());
			} catch (AbstractMethodError e) {
				// 考虑到可能有的Actor并没有实现IServletAppActorV2接口,而是实现老版本的IServletAppActor
				LOG.error(new StringBuffer("Error while IDS GeneralSSOFilter start , please check you " + "Actor[").append(agent.getCoAppActorClassName()).
						append("] implements start(ServletContext) and stop methods, whick is added in IDS Agent version 3.5.3500").toString(), e);
			}

			LOG.info(new StringBuffer("encryptAgentName=").append(encryptAgentName).append(", ignoreUrlPrefixes=").append(StringHelper.toString(ignoreUrlPrefixes, true)).
					toString());

			ssoFilterProcessor = new SSOFilterProcessor(agent);
		}
	}

	/**
	 * 系统启动初始化 所有IDSCmdProcessor
	 */
	protected void initIDSCmdProcessors() {
		LogoutProcessor logoutProcessor = new LogoutProcessor(agent);
		LoginProcessor loginProcessor = new LoginProcessor(agent);
		AddUserProcessor addUserProcessor = new AddUserProcessor(agent);
		DelUserProcessor delUserProcessor = new DelUserProcessor(agent);
		UpdateUserProcessor updateUserProcessor = new UpdateUserProcessor(agent);
		UpdateSSOUrlProcessor updateSSOUrlProcessor = new UpdateSSOUrlProcessor(agent);

		PingProcessor pingProcessor = new PingProcessor(agent);

		EnableUserProcessor enableUserProcessor = new EnableUserProcessor(agent);
		DisableUserProcessor disableUserProcessor = new DisableUserProcessor(agent);

		AddGroupProcessor addGroupProcessor = new AddGroupProcessor(agent);
		UpdateGroupProcessor updateGroupProcessor = new UpdateGroupProcessor(agent);
		DelGroupProcessor deleteGroupProcessor = new DelGroupProcessor(agent);

		// Twelve processors keyed by their own getIDSCmd(); if two returned the same command, the
		// later put would replace the earlier.
		idsCmdProcessors = new HashMap();

		idsCmdProcessors.put(logoutProcessor.getIDSCmd(), logoutProcessor);
		idsCmdProcessors.put(loginProcessor.getIDSCmd(), loginProcessor);
		idsCmdProcessors.put(addUserProcessor.getIDSCmd(), addUserProcessor);
		idsCmdProcessors.put(delUserProcessor.getIDSCmd(), delUserProcessor);
		idsCmdProcessors.put(updateUserProcessor.getIDSCmd(), updateUserProcessor);
		idsCmdProcessors.put(updateSSOUrlProcessor.getIDSCmd(), updateSSOUrlProcessor);
		idsCmdProcessors.put(pingProcessor.getIDSCmd(), pingProcessor);
		idsCmdProcessors.put(enableUserProcessor.getIDSCmd(), enableUserProcessor);
		idsCmdProcessors.put(disableUserProcessor.getIDSCmd(), disableUserProcessor);
		idsCmdProcessors.put(addGroupProcessor.getIDSCmd(), addGroupProcessor);
		idsCmdProcessors.put(updateGroupProcessor.getIDSCmd(), updateGroupProcessor);
		idsCmdProcessors.put(deleteGroupProcessor.getIDSCmd(), deleteGroupProcessor);
	}

	public void destroy() {
		// The actor is stopped before the agent, with the same AbstractMethodError handling as in
		// init.
		if (servletAppActor != null) { // 协作应用的Actor逻辑接口
			try {
				servletAppActor.stop();
			} catch (AbstractMethodError e) {
				//考虑到可能有的Actor并没有实现IServletAppActorV2接口,而是实现老版本的IServletAppActor
				LOG.error(new StringBuffer("Error while IDS GeneralSSOFilter start , please check you " + "Actor[").append(agent.getCoAppActorClassName()).
						append("] implements start(ServletContext) and stop methods, whick is added  in IDS Agent version 3.5.3500").toString(), e);
			}
		}
		if (agent != null) {
			agent.stop();  //关闭agent
		}

		clearIDSCmdProcessors();
		LOG.info("Filter Destoryed!");
	}

	protected void clearIDSCmdProcessors() {
		if (idsCmdProcessors != null) {
			idsCmdProcessors.clear();
		}
	}

	protected IDSCmdProcessor getIDSCmdProcesser(String cmd) {
		// Never returns null: an uninitialised map or an unknown or missing command yields a
		// NullProcessor carrying a reason.
		if (idsCmdProcessors == null) {
			return new NullProcessor("not yet init!");
		}

		Object obj = idsCmdProcessors.get(cmd);
		if (obj instanceof IDSCmdProcessor) {
			return (IDSCmdProcessor) obj;
		}
		return new NullProcessor(new StringBuffer("nosuch idscmd: ").append(cmd).toString());
	}

	/**
	 * 跳转到系统停止运行、网络连接存在故障的错误提示页面
	 */
	protected void showHaltPage(HttpServletRequest req, HttpServletResponse resp) {
		try {
			// A missing dispatcher or a failed forward, for example on an already committed
			// response, falls back to showDefaultHaltPage, which writes HTML directly.
			RequestDispatcher rdErr = req.getRequestDispatcher("/WEB-INF/idsHalt.jsp"); //将该jsp页面放于Web-Inf中，防止用户直接访问
			if (rdErr == null) {
				throw new Exception("the page not exist: /WEB-INF/idsHalt.jsp");
			}
			rdErr.forward(req, resp);
		} catch (Exception e) {
			LOG.warn("fail! use DefaultHaltResponse.", e);
			try {
				showDefaultHaltPage(resp, "TRS身份服务器停止运行或网络连接存在故障!");
			} catch (IOException e1) {
				LOG.error("fail on showDefaultHaltPage!", e1);
			}
		}
	}

	/**
	 * 是否是IDS请求
	 */
	protected boolean isIDSRequest(HttpServletRequest req) {
		// Exact, case-sensitive comparison; a request without a user-agent header gives false.
		return PRODUCT_NAME.equals(req.getHeader("user-agent"));
	}

	/**
	 * 是否允许进入guest登陆
	 */
	protected boolean allowGuest(boolean matchProcessUrl) {
		if (!agent.isAllowAnonymous()) {
			return false;
		}
		if (matchProcessUrl) {
			return false;
		}

		return true;
	}

	/**
	 * 判断url是否设置为需要被处理的，返回true通常由配置文件中的processUrl.prefix 决定
	 */
	protected boolean matchProcessUrls(HttpServletRequest req) {
		// Plain prefix test on the servlet path, first hit wins: "/secure" matches both
		// "/secure/a.jsp" and "/secureX".
		if (onlyProcessPrefixes != null) {
			for (int i = 0; i < onlyProcessPrefixes.length; i++) {
				if (req.getServletPath().startsWith(onlyProcessPrefixes[i])) {
					if (LOG.isDebugEnabled()) {
						LOG.debug(new StringBuffer("matchProcessUrl=true. servletPath=").append(req.getServletPath()).toString());
					}
					return true;
				}
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuffer("matchProcessUrl=false. servletPath=").append(req.getServletPath()).toString());
		}
		return false;
	}

	/**
	 * 通常由Actor实现抛出了自定义异常，用以阻止用户使用该应用将结果显示到页面上
	 */
	protected void handleServerException(HttpServletResponse resp, Exception e) throws IOException {
		// Writes a GBK-encoded HTML page that includes the exception text and its full stack
		// trace.
		resp.setContentType("text/html; charset=GBK");
		PrintWriter pw = resp.getWriter();
		StringBuffer sb = new StringBuffer(256);
		sb.append("<html><head><title>TRS IDS Agent 提示信息</title><body>");
		sb.append("<p>您已成功登录了协作应用").append(agent.getAgentName()).append(", 但是该应用内部发生了错误!");
		sb.append("错误信息: ").append(e).append("</br>");
		pw.println(sb);
		e.printStackTrace(pw);
		pw.println("</body></html>");
	}

	/**
	 * 跳转到系统停止运行、网络连接存在故障的用户提示高警信息页面
	 */
	protected void showDefaultHaltPage(HttpServletResponse resp, String msg) throws IOException {
		// Writes a GBK-encoded HTML page containing the agent name and msg.
		resp.setContentType("text/html; charset=GBK");

		PrintWriter pw = resp.getWriter();
		StringBuffer sb = new StringBuffer(256);
		sb.append("<HTML><HEAD><TITLE>TRS身份服务器</TITLE><body>");
		sb.append("<p>由于现在无法连接TRS身份服务器, 用户现在不能登录和访问协作应用, 请稍候再试").append(agent.getAgentName()).append("!");
		sb.append("<p>原因: ").append(msg).append("</BR>");
		pw.println(sb);
		pw.println("</body></html>");
	}

	protected String encryStr(String origin) {
		return Base64Util.encode(origin);
	}

	private void processLogouRequest(HttpServletRequest req, HttpServletResponse resp, IServletAppActorV2 servletAppActor, String coSessionId, boolean sameDomain, CookieHelper ckHelper) throws IOException {

		// The return URL is read before any cookie changes, and the token and bind cookies are
		// removed even if the server logout then fails.
		String actualRetUrl = AgentUtil.getLogoutReturnUrl(req); //注销的返回URL
		LOG.info(new StringBuffer("isLogoutRequest(req)=true, actualRetUrl=").append(actualRetUrl).toString());
		if (sameDomain) {
			ckHelper.removeCookie("idsSDToken", "/", agent.getProperty("cookie.Domain", null));
		}
		AgentUtil.removeSSOBind(ckHelper, agent);

		boolean logutSuccess;
		try {
			// An I/O failure talking to the server shows the halt page with the exception
			// attached, as in doFilter.
			logutSuccess = agent.logout(coSessionId);//与IDS交互，判断是否注销成功
		} catch (IOException e) {
			LOG.error("I/O error", e);
			req.setAttribute("com.calbedor.ids.agent.exception", e);
			showHaltPage(req, resp);
			return;
		}
		// On success the actor logs the user out locally, and may commit the response. The server
		// is then notified, and the browser goes to the return URL, or to the global login URL
		// with clearAL=1 and the encoded return URL as r.
		if (logutSuccess) {
			servletAppActor.logout(req, resp);
			if (resp.isCommitted()) {
				return;
			}
			agent.notifyTimeout(coSessionId); // 通知IDS,通知其注销
			String ssoUrl = agent.getGlobalLoginUrl();
			if (ssoUrl == null) {
				resp.sendRedirect(actualRetUrl);
			} else { // 转向TRSIDS.SSO 的登陆注销servlet
				StringBuffer sb = new StringBuffer(160);
				sb.append(agent.getGlobalLoginUrl());
				sb.append("?clearAL=1&r=").append(UrlUtil.encode(actualRetUrl));
				resp.sendRedirect(sb.toString());
			}
		} else {
			LOG.warn(new StringBuffer("logout fail(by user)! sessId=").append(coSessionId).toString());
		}
	}

	//执行IDS发来的请求
	private void processIDSRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// The command name comes from the trs-ids-cmd header; any Throwable from the processor
		// turns into a 500 response.
		String cmd = req.getHeader("trs-ids-cmd");
		IDSCmdProcessor processor = getIDSCmdProcesser(cmd);

		try {
			processor.process(req, resp);
		} catch (Throwable e) {
			LOG.error(new StringBuffer().append(processor).append(" process IDSCmd fail,cmd=").append(req.getHeader("trs-ids-cmd")).toString(), e);

			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					new StringBuffer().append("process ids request(cmd=").append(") fail ,error:").append(e.getMessage()).append(", errro type:").append(e.getClass()).toString());
		}
	}

	private void processRegRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// A configured registration URL gets a redirect; otherwise the client receives a 500
		// naming the expected registration servlet path.
		if (!StringHelper.isEmpty(agent.getRegUserFullUrl())) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuffer("regist user from ").append(agent.getAgentName()).toString());
			}
			resp.sendRedirect(agent.getRegUserFullUrl());
		} else {
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					new StringBuffer("[IDSAgent]servlet not found: ").append(req.getContextPath()).append("/idsAgents/CoAppUserRegServlet").toString());
		}
	}

	/**
	 * Method: 基于初步验证的登陆请求，不行访问的情况。
	 */
	private void processVerifyNotLoginRequest(FilterChain chain, HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		VerifyReqInfo vrInfo = getVerifyReqInfo(req);	//从页面中获得需要再次验证的信息，如用户名，密码等
		// Verification uses only the submitted credentials and client IP; a legal result passes
		// the request without creating a login.
		VerifyResult vrResult = agent.verifyUser(vrInfo);
		if (vrResult.isLegal()) { // 验证成功则继续处理
			chain.doFilter(req, resp);
		} else {
			LOG.info(vrResult);
			req.setAttribute("ids.verifyUser.failInfo", vrResult.getFailInfo());
			req.getRequestDispatcher(verifyFailUri).forward(req, resp);
		}
	}

	//同域请求，记录登陆标记
	private void processSameDomainRequest(FilterChain chain, HttpServletRequest req, HttpServletResponse resp, String coSessionId, CookieHelper ckHelper) throws IOException, ServletException {
		SSOUser ssoUser = null;
		// A missing or blank idsSDToken cookie skips the lookup, and the request passes
		// unauthenticated.
		String ssoId = ckHelper.getValue("idsSDToken");
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuffer("sameDomain. ssoId=").append(ssoId).toString());
		}

		if (ssoId != null && ssoId.trim().length() > 0) {
			try {
				//用IDS来进行验证ssoid是否有效
				ssoUser = agent.findSSOUser(ssoId, coSessionId, req.getRemoteAddr());
			} catch (NoSuchSSOIDException e) {
				// The server no longer knows this id, so the stale token cookie is deleted; other
				// errors are only logged and the request still passes.
				ckHelper.removeCookie("idsSDToken", "/", agent.getProperty("cookie.Domain", null));
			} catch (Exception e) {
				LOG.error(new StringBuffer("agent.findUserBySSOSessionId(").append(ssoId).append(", ").append(coSessionId).append(") fail!").toString(), e);
			}
			if (ssoUser != null) {
				servletAppActor.loadLoginUser(req, resp, ssoUser);
				if (resp.isCommitted()) {
					return;
				}
			}
		}
		chain.doFilter(req, resp); // 未登录的IDSSD Cookie请求直接pass
	}
}
