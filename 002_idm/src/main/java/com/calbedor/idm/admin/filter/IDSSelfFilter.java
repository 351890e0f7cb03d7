/*
 * A servlet filter that decides, for each request to the identity server, whether it may pass down
 * the chain or must be forwarded or redirected elsewhere. The decision depends on the server's
 * startup state, its license state, the session load, the logged-in user's permissions and the
 * configured automatic logins. init finds or creates a shared IdentityServer and an
 * IDSAccessHelper; doFilter uses the helper for its path and page rules. While the server runs, a
 * request goes through these checks in a fixed order before the chain: capacity, encoding, remote
 * API bypass, bound-IP login, license pages, permissions, same-domain cookie and auto-login. After
 * the chain, the session's last-access time is updated. When the server is not running, only
 * upgrade-guide or API paths pass; every other path gets an info or error page.
 */
package com.calbedor.idm.admin.filter;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.AccessException;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.exception.license.IDSLicenseException;
import com.calbedor.idm.exception.upgrade.UpgradeException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.authlogin.AuthLoginHandlerFactory;
import com.calbedor.idm.model.authlogin.IAuthLoginHandler;
import com.calbedor.idm.model.service.user.IUserRestrictionPolicyService;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.system.ConfigKey;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.CookieHelper;
import com.calbedor.idm.util.P3PUtil;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class IDSSelfFilter implements Filter {

	public static final String LTPA_TOKEN2_NAME = "LtpaToken2";

	private static final Logger LOG = Logger.getLogger(IDSSelfFilter.class);

	/**
	 * Filter name from the config; used only in log lines and cleared in destroy.
	 */
	private String name;

	/**
	 * IdentityServer
	 */
	private IdentityServer idsServer;

	/**
	 * IDS Access Helper
	 */
	private IDSAccessHelper idsAccessHelper;

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig fc) throws ServletException {
		name = fc.getFilterName();
		LOG.info(name + " inited. log4j Level=" + LOG.getLevel());
		ServletContext application = fc.getServletContext();

		// The server lives in the servlet context under "idmServer", so anything in the same web
		// application that reads that attribute shares this instance; a new one is created and
		// stored only when the attribute is absent.
		idsServer = (IdentityServer) application.getAttribute("idmServer");

		/*
		 * 初始化 idsServer 并保存到 application 中
		 */
		if (idsServer == null) {
			idsServer = new IdentityServer();
			application.setAttribute("idmServer", idsServer);
			LOG.info("application.setAttribute(idmServer) ok.");
		}

		// Holds the path classifications and page locations that doFilter consults at every
		// branch.
		idsAccessHelper = new IDSAccessHelper();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse,
	 * javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest srq, ServletResponse srsp, FilterChain fc) throws IOException, ServletException {
		// These casts assume an HTTP container; a non-HTTP request would fail here with a
		// ClassCastException.
		HttpServletRequest request = (HttpServletRequest) srq;
		HttpServletResponse response = (HttpServletResponse) srsp;

		// 忽略的路径（调试页面）直接放行
		if (idsAccessHelper.isShouldIgnorePath(request.getServletPath())) {
			// Ignored paths skip every check below, including the license and startup state, and
			// are only logged.
			String requestURL = request.getRequestURL().toString();
			LOG.warn("this is debug page, requestURL: " + requestURL);

			fc.doFilter(srq, srsp);
			return;
		}

		/*
		 * 授权过滤
		 */
		if (idsServer.noValidLicense()) {
			/*
			 * 未注册License跳转
			 */
			if (9002 == idsServer.getStartErrorCode() || 9000 == idsServer.getStartErrorCode()) {
				/*
				 * 只放行 IDSConsole 登录页
				 */
				if (idsAccessHelper.isLoginIDSConsolePage(request.getServletPath())) {
					// For these two start error codes, the console login page is the only path let
					// through. Every other path is forwarded to the registration page, and the
					// return ensures nothing after this block runs for it.
					fc.doFilter(srq, srsp);
					return;
				}

				/*
				 * 非上述资源访问跳到注册License页面
				 */
				request.getRequestDispatcher(idsAccessHelper.getRegisterIDSPage()).forward(srq, srsp);

				return;
			}

			// For any other no-license case, only user-registration paths are stopped: an error is
			// recorded on the server and the error page is shown. Other paths fall through to the
			// normal checks.
			if (idsAccessHelper.isRegisterUserPath(request.getServletPath())) {
				/*
				 * 无效License 自动屏蔽注册跳转
				 */
				idsServer.setError(new IDSLicenseException("\u60a8\u7684\u4ea7\u54c1License\u5f02\u5e38\uff0c\u53ef\u80fd\u662fLicense\u975e\u6cd5\u6216\u5df2\u7ecf\u8fc7\u671f\uff0c\u7cfb\u7edf\u81ea\u52a8\u6682\u505c\u6ce8\u518c\u670d\u52a1\u3002\u5728\u8f93\u5165\u6b63\u786e\u7684License\u4ee5\u540e\uff0c\u6ce8\u518c\u670d\u52a1\u5c06\u81ea\u52a8\u5f00\u542f\u3002"));

				/*
				 * 跳转到错误页
				 */
				request.getRequestDispatcher(idsAccessHelper.getErrorPage()).forward(srq, srsp);
				return;
			}
		}

		// The normal branch needs both the running flag and a model context; if either is missing,
		// the startup-failure branch at the end handles the request.
		IDSContext idsCtx = idsServer.getModelService();
		if (idsServer.isRunning() && idsCtx != null) {/*
			 * IDS 正常运行中
			 */
			ISSOSession session = idsServer.getSSOSession(request, response, false);
			// The capacity check is made only when this lookup returns null, so requests that
			// already have a session pass regardless of load.
			if (session == null) {
				int totalGuest = idsCtx.getSSOSessionManager().totalGuestSessions();
				int MAX_SESSION = idsServer.getGlobalConfigMgr().getConfigValueAsInt(ConfigKey.SYS_SSO_SSOSESSION_COUNTLIMIT, 200000);
				int totalLogined = idsCtx.getSSOSessionManager().totalSSOSessions();
				// Example: with the default limit of 200000, 150000 guest plus 50000 logged-in
				// sessions gives 200000, which meets the >= test. The request is redirected to the
				// busy page unless its path is the exempt one.
				if (totalGuest + totalLogined >= MAX_SESSION && !idsAccessHelper.isZhimakaimenPage(request.getServletPath())) {
					String busyPageURL = idsServer.getGlobalConfigMgr().getConfigValue(ConfigKey.SYS_SSO_SSOSESSION_BUSYPAGE, "/busy.html");
					// The configured page is context-relative; with context "/ids" and the
					// default, the redirect target is "/ids/busy.html".
					busyPageURL = request.getContextPath() + busyPageURL;
					response.sendRedirect(busyPageURL);
					return;
				}
			}

			String originEnc = request.getCharacterEncoding();
			// 设置 request 中使用的字符编码
			String encoding = idsServer.getEncoding();
			LOG.debug("The encoding configured in IDS is: " + encoding);

			// The encoding has to be set before any parameter is read, because the servlet API
			// ignores it once parameters are parsed; that is why this comes before the
			// getParameter call below.
			request.setCharacterEncoding(encoding);

			if (LOG.isDebugEnabled()) {
				LOG.debug("request: " + request.getServletPath() + ", origin encoding: " + originEnc + ", now encoding: " + request.getCharacterEncoding());
			}

			/*
			 * Remote API 请求直接放行
			 */
			String idsServiceTypeForRemoteAPI = request.getParameter("idsServiceType");
			// Remote API requests have already passed the capacity check, but they skip the login,
			// license, permission, cookie and last-access steps that follow.
			if (idsAccessHelper.isRemoteAPIRequest(request.getServletPath(), idsServiceTypeForRemoteAPI)) {
				fc.doFilter(request, response);
				return;
			}

			// This two-argument lookup supplies the session used by every later step, including
			// the last-access update after the chain.
			ISSOSession ssoSession = idsServer.getSSOSession(request, response);

			boolean allowBindIPUserLoginByIp = idsServer.getModelService().getGlobalConfigMgr().getConfigValueAsBool("sys.user.allow.login.by.bind.ip", false);
			// An IP-bound login is attempted only when notSsoLogin reports the session as null or
			// not logged in, and only if the flag (default false) is on.
			if (notSsoLogin(ssoSession) && allowBindIPUserLoginByIp) {
				String clientIPAddr = RequestUtil.getRemoteAddr(request, idsServer.getOriginalClientIPHttpHeaderToken());

				LOG.debug("system config allowBindIPUserLoginByIp[" + allowBindIPUserLoginByIp + "] is true, so check whether clientIPAddr[" + clientIPAddr + "] is user bind ip");
				checkAndLoginByUserBindIp(ssoSession, clientIPAddr);
			}

			// The license is checked again here because the session is now resolved, which makes
			// the logged-in test on the console path possible.
			if (idsServer.noValidLicense()) {
				/*
				 * 放行注册 IDS 的页面
				 */
				if (idsAccessHelper.isRegisterIDSPath(request.getServletPath())) {
					fc.doFilter(request, response);
					return;
				}

				/*
				 * 已登录时访问 IDSConsole 跳转到注册页面
				 */
				if (ssoSession.isLogined() && idsAccessHelper.isIDSConsolePath(request.getServletPath())) {
					request.getRequestDispatcher(idsAccessHelper.getRegisterIDSPage()).forward(request, response);
					return;
				}
			}

			/*
			 * 为前端应用设置P3P，接受第三方Cookie
			 */
			P3PUtil.accept3rdPartyCookie(response);

			/* 1) 权限验证 用户登陆过
			 */
			if (ssoSession != null && idsServer.getModelService().getSSOSessionManager().isLoginedSession(ssoSession.getId())) {
				// Permission checks run only for sessions the manager reports as logged in;
				// anonymous requests go straight on to the cookie and auto-login steps.
				String groupName = RequestUtil.getParameterAndTrim(request, "groupName");
				boolean isVirtual = RequestUtil.getParameterAsBool(request, "isVirtual");
				// The virtual "EveryOne" group is sent to the permission server as an empty group
				// name.
				if (isVirtual && "EveryOne".equals(groupName)) {
					groupName = "";
				}
				try {
					// 如果为虚拟组且组名不存在, 传空
					if (isVirtual && idsServer.getModelService().getGroupManager().findGroupByName(groupName) == null) {
						// A virtual group that cannot be found is also mapped to empty. If the
						// lookup throws, the error is logged and the name is kept as given.
						groupName = "";
					}
				} catch (IdMException e) {
					LOG.error("run error while find virtual group by groupName[" + groupName + "]: ", e);
				}
				boolean havePermission = idsServer.getModelService().getPermissionServer().havePermission(ssoSession.getLoginUserName(), request.getServletPath(), groupName);
				if (!havePermission) {
					// A denied request is redirected to a fixed page under the context path and
					// goes no further.
					String noPermissionPageURL = request.getContextPath() + "/noPermission.html";
					response.sendRedirect(noPermissionPageURL);
					return;
				}

				/*
				 * 重设密码权限放开
				 */
				String userResetPwdUrl = idsCtx.getGlobalConfigMgr().getConfigValue("sys.user.reset.password.url", "changePwd.jsp");
				String roleResetPwdUrl = idsCtx.getGlobalConfigMgr().getConfigValue("sys.user.role.reset.password.url", "adminData.jsp");
				String url = request.getServletPath();
				// Matching is by suffix: "/account/changePwd.jsp" ends with the default
				// "changePwd.jsp" and goes straight to the chain. That skips cookie sync,
				// auto-login and the last-access update after the chain.
				if (url.endsWith(userResetPwdUrl) || url.endsWith(roleResetPwdUrl)) {
					fc.doFilter(request, response);
					return;
				}
			}

			/*
			 * 支持同域单点
			 */
			boolean supportSameDomain = idsServer.supportSameDomainSSO();
			CookieHelper cookieHelper = new CookieHelper(request, response);
			if (supportSameDomain) {
				Cookie newSDCookie = cookieHelper.getCookie("trsidssdssotoken");
				// The same-domain cookie is kept in step with the login state: a stale cookie is
				// removed for a session that is not logged in, and a missing one is planted for a
				// logged-in session.
				if (!ssoSession.isLogined() && newSDCookie != null) {
					LOG.info("SSOSession[" + ssoSession.getId() + "] is not login, but there is a same domain cookie, so clean same domain cookie");
					cookieHelper.removeCookie("trsidssdssotoken", idsServer.getSDCommonCookiePath(), idsServer.getSDCommonCookieDomain());
				}

				if (ssoSession.isLogined() && newSDCookie == null) {
					LOG.info("SSOSession[" + ssoSession.getId() + "] is login, but there is no same domain cookie, so create a same domain cookie");
					idsServer.plantSameDomainCookie(request, response, ssoSession.getId(), true);
				}
			}

			/**
			 * <pre>
			 * 3）	登录验证
			 * 	1.判断系统配置是否支持第三方自动认证登录
			 * 	2.依次使用配置的各认证方式取得用户名，查找用户并登录单点
			 * 		appServer 方式下，如果已经登录或为 IDSConsole 请求则直接放行
			 * </pre>
			 */
			boolean supportAutoAuthLogin = idsServer.getGlobalConfigMgr().getConfigValueAsBool("sys.third.auto.auth.login.supported", false);
			LOG.debug("supportAutoAuthLogin: " + supportAutoAuthLogin);
			if (supportAutoAuthLogin) {
				String autoAuthLoginTypes = idsServer.getGlobalConfigMgr().getConfigValue("sys.third.auto.auth.login.type");
				// The types are tried in the order given by the semicolon-separated list; for
				// example "appServer;x" tries appServer first.
				String[] handlerTypes = StringHelper.split(autoAuthLoginTypes, ";");
				// With nothing configured, the request is passed to the chain and returns at once,
				// so the last-access update below is not reached.
				if (handlerTypes == null || handlerTypes.length == 0) {
					LOG.debug("fail to get the auth login handler!");
					fc.doFilter(srq, srsp);
					return;
				}

				for (int i = 0; i < handlerTypes.length; i++) {
					String autoAuthLoginType = handlerTypes[i];
					// For the appServer type, a logged-in session or a console path sends the
					// request down the chain and returns, so no later type in the list is tried.
					if ("appServer".equals(autoAuthLoginType)) {
						// 如果当前用户已经登录，忽略该配置认证方式
						if (ssoSession.isLogined()) {
							LOG.debug("Althought support appserver auto authenticate, current SSoSession[" + ssoSession.getId() + "] is logined as User[" + ssoSession.getLoginUserName() + "],"
									+ " so pass directly.");
							fc.doFilter(srq, srsp);
							return;
						}

						// 如果为ids登陆管理页面，也忽略当前的appServer配置
						if (idsAccessHelper.isIDSConsolePath(request.getServletPath())) {
							LOG.debug("Althought support appserver auto authenticate, this is a request of IDSConsole Login, so pass directly");
							fc.doFilter(srq, srsp);
							return;
						}
					}

					IAuthLoginHandler authLoginHandler = null;
					authLoginHandler = AuthLoginHandlerFactory.getAuthLoginHandler(idsServer, autoAuthLoginType);

					// A type with no handler also ends processing by passing the request through,
					// so any types after it are never tried.
					if (authLoginHandler == null) {
						LOG.debug("fail to get the auth login handler!");
						fc.doFilter(srq, srsp);
						return;
					}

					// 4. 取得要认证用户的userId / username / loginName
					String userPrincipalName = authLoginHandler.getUserPrincipalName(request, response);
					// An empty principal simply moves on to the next type.
					if (StringHelper.isEmpty(userPrincipalName)) {
						LOG.debug("fail to find userPrincipalName by app infos by authLoginHandler[" + authLoginHandler + "]!");
					} else {
						User user = null;
						String externalSourceName = null;

						try {
							externalSourceName = idsServer.getGlobalConfigMgr().getConfigValue("sys.third.auto.auth.login.sourcename");
							user = authLoginHandler.findUserByUserPrincipalName(userPrincipalName, externalSourceName);
						} catch (IdMException e) {
							LOG.error("fail to find user by userPrincipalName: " + userPrincipalName + ";", e);
							// Lookup errors and missing users are reported only on the last type.
							// Example: with two types, a failure at i=0 moves on, while a failure
							// at i=1 forwards to /info.jsp with a Base64-encoded message.
							if (i + 1 == handlerTypes.length) {
								request.setAttribute("message", Base64Util.encode(e.getMessage()));
								request.getRequestDispatcher("/info.jsp").forward(request, response);
								return;
							}
						}

						if (user == null) {
							LOG.error("fail to find user by userPrincipalName: " + userPrincipalName + ", so return directly!");
							if (i + 1 == handlerTypes.length) {
								request.setAttribute("message", Base64Util.encode("can not find user by userid[" + userPrincipalName + "]"));
								request.getRequestDispatcher("/info.jsp").forward(request, response);
								return;
							}
						} else {
							try {
								// 5. 登陆
								authLoginHandler.login(ssoSession, user, RequestUtil.getRemoteAddr(request, idsServer.getOriginalClientIPHttpHeaderToken()));

								// The application code arrives Base64-encoded in the request and
								// is decoded before the access check.
								String encryCoAppName = RequestUtil.getParameterSafe(request, "coAppName"); // 请求URL中的应用Code
								if (!StringHelper.isEmpty(encryCoAppName)) {
									String decryptedCoAppName = Base64Util.decode(encryCoAppName);
									LOG.debug("This is a coApp redirect request, IDS now is logined as [" + ssoSession.getLoginUserName() + "], and current coAppName is : " + decryptedCoAppName);
									idsCtx.getAccessCtrl().accessCheck(ssoSession.getLoginUserName(), externalSourceName, decryptedCoAppName, RequestUtil.getRemoteAddr(request, idsServer.getOriginalClientIPHttpHeaderToken()));
								}
								break;

							} catch (AccessException e) {
								// An access-check failure ends the request on the info page, even
								// though the login just above has already taken place.
								LOG.error("User[" + ssoSession.getLoginUserName() + "] access permission check fail", e);
								request.setAttribute("message", Base64Util.encode(e.getMessage()));
								request.getRequestDispatcher("/info.jsp").forward(request, response);
								return;
							} catch (IdMException e) {
								String encrySuccessUrl = RequestUtil.getParameterAndTrim(request, "surl");
								int errCode = e.getErrCode();
								// This one error code forwards to the account error page, carrying
								// the code and the raw surl value. Any other IdMException or other
								// Exception is logged, and the loop continues with the next type.
								if (errCode == 2006) {
									request.getRequestDispatcher("/account/errorInfo.jsp?errCode=" + errCode + "&encrySuccessUrl=" + encrySuccessUrl).forward(request, response);
									return;
								}
								LOG.error("Auto login error! userName from application server: " + userPrincipalName + ";", e);
							} catch (Exception e) {
								LOG.error("Auto login error! userName from application server: " + userPrincipalName + ";", e);
							}
						}
					}
				}
			}

			// Everything after this line runs once the rest of the chain has served the request.
			fc.doFilter(srq, srsp);

			// The post-processing runs only if the server still reports running after the chain.
			if (idsServer.isRunning()) {
				// 更新最后访问时间戳
				idsCtx.getSSOSessionManager().updateLastAcess(ssoSession.getId());

				if (supportSameDomain && ssoSession.isLogined()) {
					// The same-domain cookie is planted again after each request served to a
					// logged-in session.
					idsServer.plantSameDomainCookie(request, response, ssoSession.getId(), false);
				}
			}
		} else {/*
			 * IDS 在启动过程出现异常，包括：版本升级、未授权 (special handling upgrade problem.)
			 */
			if (idsServer.getStartError() instanceof UpgradeException) {
				/*
				 * 升级引导页放行
				 */
				if (idsAccessHelper.isUpgradeGuidePath(request.getRequestURI())) {
					// This branch matches on the request URI, which includes the context path,
					// rather than on the servlet path used elsewhere.
					fc.doFilter(request, response);
					return;
				}
				/*
				 * 升级中异常页
				 */
				request.getRequestDispatcher(idsAccessHelper.getUpgradingInfoPage()).forward(srq, srsp);
				return;
			} else {
				// 对外接口
				if (idsAccessHelper.isApiServicePath(request.getRequestURI())) {
					// API service paths still pass while the server is down for reasons other than
					// an upgrade.
					fc.doFilter(request, response);
					return;
				}

				// The 500 status is set before forwarding, so the error page is served with that
				// status.
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				request.getRequestDispatcher(idsAccessHelper.getErrorPage()).forward(request, response);
				return;
			}
		}

	}

	/**
	 * Returns true for a null session or for one the session manager does not count as logged in;
	 * only a known, logged-in session gives false.
	 */
	private boolean notSsoLogin(ISSOSession ssoSession) {
		if (ssoSession == null) {
			return true;
		}

		if (ssoSession != null && !idsServer.getModelService().getSSOSessionManager().isLoginedSession(ssoSession.getId())) {
			return true;
		}

		return false;
	}

	private void checkAndLoginByUserBindIp(ISSOSession session, String clientIPAddr) throws ServletException {
		IUserRestrictionPolicyService policyService = idsServer.getModelService().getServiceContext().getUserRestrictionPolicyService();

		String userName = "";
		try {
			// Addresses that are not bound to a user return silently, leaving the session as it
			// was.
			if (!policyService.isBindedUserIpAddress(clientIPAddr)) {
				return;
			}

			LOG.warn("current clientIPAddr[" + clientIPAddr + "] is ip bind user, so login by ip!");
			User bindUser = policyService.findUserByBindedIpAddress(clientIPAddr);

			if (bindUser != null) {
				// A disabled bound user raises a ServletException. Only IdMException is caught
				// below, so this propagates out of doFilter and the request fails.
				if (!bindUser.isActived()) {
					LOG.error("the ip bind user[" + bindUser + "] is already disabled, can not login!");
					throw new ServletException(String.valueOf(1007));
				}

				userName = bindUser.getUserName();
				String sourceName = bindUser.getSourceName();

				LOG.debug("get ip bind user[" + bindUser + "] by clientIPAddr[" + clientIPAddr + "], userName[" + userName + "], sourceName[" + sourceName + "], begin to login ids by ip.");
				// The existing session is logged in with the bound user's name and source, and the
				// client address is recorded.
				idsServer.getModelService().getSSOSessionManager().loginIDS(session.getId(), userName, clientIPAddr, sourceName, bindUser);
			} else {
				LOG.error("get ip bind user is null by clientIPAddr[" + clientIPAddr + "], so return directly!");
			}
		} catch (IdMException e) {
			// Other failures are only logged, and the request continues without a login. userName
			// is still empty if the failure came before the user was found.
			LOG.error("failed to login by bind ip, userName:" + userName + ", ssoSessionId: " + session.getId() + ", clientIPAddr: " + clientIPAddr, e);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
		// Only this filter's reference is cleared; the server object stays in the servlet context
		// attribute.
		idsServer = null;

		LOG.info(name + " destoryed.");
		name = null;
	}

}
