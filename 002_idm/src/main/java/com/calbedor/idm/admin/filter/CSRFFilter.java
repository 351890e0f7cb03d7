/*
 * Applies the identity server's encoding to each request and response, then checks a CSRF token
 * when CSRF mode is on and the path is not exempt. Before the check, a guest with no session is
 * redirected to a busy page once the total session count reaches the configured limit. The
 * csrftoken request parameter is compared with the token stored in the SSO session, and a mismatch
 * redirects to error.html. On success the response is buffered in a WrapperResponse, the chain
 * runs, and rewriteResponseForCSRF writes the buffered body to the real response after
 * StringHelper.csrfReplace has inserted the token.
 */
package com.calbedor.idm.admin.filter;

import com.calbedor.dev4.jdk16.xss.AntiXSSRequest;
import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.system.ConfigKey;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CSRFFilter implements Filter {
	
	private static final Logger LOG = Logger.getLogger(CSRFFilter.class);
	private String name;
	private IdentityServer idsServer;
	/**
	 * Prefixes come from the csrfIgnorePaths init parameter, split on semicolons.
	 */
	private List<String> csrfIgnorePaths = new ArrayList<String>();
	
	public void init(FilterConfig fc) throws ServletException {
		name = fc.getFilterName();
		LOG.info(name + " inited. log4j Level=" + LOG.getLevel());

		ServletContext application = fc.getServletContext();
		// Reuses a server that another filter stored under idmServer, or creates one and publishes
		// it so later filters find the same instance.
		idsServer = (IdentityServer) application.getAttribute("idmServer");
		if (idsServer == null) {
			idsServer = IdentityServer.getInstance(application.getRealPath("/WEB-INF"));
			application.setAttribute("idmServer", idsServer);
			LOG.info("application.setAttribute(idmServer) ok.");
		}
		
		String csrfIgnorePath = fc.getInitParameter("csrfIgnorePaths");
		csrfIgnorePaths = StringHelper.splitToList(csrfIgnorePath, ";");
	}
	
	public void doFilter(ServletRequest srq, ServletResponse srsp, FilterChain fc)
			throws IOException, ServletException {
		HttpServletRequest request = null;
		if(srq instanceof AntiXSSRequest) {
			request = (AntiXSSRequest)srq;
		} else {
			request = (HttpServletRequest) srq;
		}
		HttpServletResponse response = (HttpServletResponse) srsp;
		// The exemption test uses the servlet path, so ignore prefixes are matched without the
		// context path.
		String requestURI = request.getServletPath();
		
		String originEnc = request.getCharacterEncoding();
		String encoding = this.idsServer.getEncoding();
		LOG.debug("The encoding configured in IDS is: "+encoding);
		// The servlet API applies this only if no parameter has been read yet, so it must come
		// before the token parameter is read below.
		request.setCharacterEncoding(encoding);
		response.setCharacterEncoding(encoding);
		if(LOG.isDebugEnabled()) {
			String now = request.getCharacterEncoding();
			LOG.debug("request: " + request.getServletPath() + ", origin encoding: " + originEnc + ", now encoding: " + now);
		}
		//跨站攻击校验
		if(!idsServer.isCSRFModeOpen() || isCSRFIgnore(requestURI)) {
			fc.doFilter(request, response);
			return;
		}
		
		if(idsServer.isCSRFModeOpen() && !isCSRFIgnore(requestURI)) {
			// Downstream output goes into this wrapper so the token can be substituted afterwards;
			// the original srsp is kept for the final write.
			response = new WrapperResponse((HttpServletResponse) srsp);
		}
		
		//当前无该用户的session会话说明为匿名访问（guest）时
		//DOS过载保护，当session总数大于等于session上限数时，跳转到busy页面
		//但当位于芝麻开门页面时则不跳转。需要放在session创建之前。
		ISSOSession session = idsServer.getSSOSession(request, response, false);
		if(session == null){
			//DOS过载保护
			int totalGuest = this.idsServer.getModelService().getSSOSessionManager().totalGuestSessions();
			int MAX_SESSION = this.idsServer.getGlobalConfigMgr().getConfigValueAsInt(ConfigKey.SYS_SSO_SSOSESSION_COUNTLIMIT, 200000);
			int totalLogined = this.idsServer.getModelService().getSSOSessionManager().totalSSOSessions();
			int totalSessions = totalGuest + totalLogined;
			//芝麻开门操作不能进行拦截。
			if (totalSessions >= MAX_SESSION && !new IDSAccessHelper().isZhimakaimenPage(request.getServletPath())) {
				String busyPageURL = this.idsServer.getGlobalConfigMgr().getConfigValue(ConfigKey.SYS_SSO_SSOSESSION_BUSYPAGE, "/busy.html");
				busyPageURL = request.getContextPath() + busyPageURL;
				response.sendRedirect(busyPageURL);
				return;
			}	
		}
		
		ISSOSession ssoSession = idsServer.getSSOSession(request, response);
		
		String csrfToken = ssoSession.getCSRFToken();
		boolean isCSRFAttack = false;

		// csrf check
		String csrfTokenInRequest = RequestUtil.getParameterAndTrim(request, "csrftoken", "");
		if (LOG.isDebugEnabled()) {
			LOG.debug("get csrfToken[" + csrfToken + "], ssoSession[" + ssoSession
					+ "], csrfTokenInRequest[" + csrfTokenInRequest + "]");
		}
		if (idsServer.isCSRFModeOpen()
				&& !csrfTokenInRequest.equals(csrfToken)) {
			isCSRFAttack = true;
		}

		// A session that has no token yet gets a new 16-character random token, saved to the
		// session database, and the mismatch flag is cleared. The first protected request of a
		// session therefore passes, and the token reaches the page through the rewrite.
		if (idsServer.isCSRFModeOpen() && StringHelper.isEmpty(csrfToken)) {
			csrfToken = StringHelper.generateRandomCode(16);
			ssoSession.setCSRFToken(csrfToken);
			this.idsServer.getModelService().getSSOSessionManager()
					.getSessionDatabase().update(ssoSession);
			isCSRFAttack = false;
			if (LOG.isDebugEnabled()) {
				LOG.debug("idmserver is open csrfmode, and csrftoken in ssoSession is null, create a new one ["
						+ csrfToken + "] .");
			}
		}
		if (isCSRFAttack && idsServer.isCSRFModeOpen() && !isCSRFIgnore(requestURI)) {
			LOG.error("csrfToken [" + csrfTokenInRequest
					+ "] in request is different from csrftoken [" + csrfToken
					+ "] in ssoSession .redirect to error.html.");
			String busyPageURL = request.getContextPath() + "/error.html";
			response.sendRedirect(busyPageURL);
			return;
		}
			
		fc.doFilter(request, response);
		// Runs after the chain so that the whole downstream body is in the wrapper.
		rewriteResponseForCSRF(response, srsp, csrfToken);
	}

	private boolean isCSRFIgnore(String requestURI) {
		// A null list also disables the login-URL exemption, because this returns before that
		// comparison.
		if(csrfIgnorePaths == null) {
			return false;
		}
		// Both login URLs must match exactly, while the configured paths are matched as prefixes.
		if (idsServer.getLoginUrl().equals(requestURI)
				|| idsServer.getGlobalLoginUrl().equals(requestURI)) {
			if(LOG.isDebugEnabled()) {
				LOG.debug("requestUri [" + requestURI + "] is loginPageUrl, let it go. no need to filter for CSRF.");
			}
			return true;
		}
		for(String ignorePath: csrfIgnorePaths) {
			if(requestURI.startsWith(ignorePath)) {
				return true;
			}
		}
		
		return false;
	}
	
	private void rewriteResponseForCSRF(HttpServletResponse response,
			ServletResponse srsp, String csrfToken) {
		try {
			if (!idsServer.isCSRFModeOpen()) {
				return;
			}
			// When CSRF mode is on, doFilter reaches this call only after replacing response with
			// the wrapper it created.
			WrapperResponse responseAsWrapper = (WrapperResponse)response;
			ServletOutputStream output = srsp.getOutputStream();
			String responseData = responseAsWrapper.getResponseData();
			String afterCSRF = responseData;
			afterCSRF = StringHelper.csrfReplace(responseData, csrfToken);
			if(LOG.isDebugEnabled()) {
				LOG.debug("idsServer.isCSRFModeOpen() :" + idsServer.isCSRFModeOpen() + "; after rewrite :" + afterCSRF);
			}
			// Encodes with the real response's charset, which doFilter set to the server encoding.
			output.write(afterCSRF.getBytes(srsp.getCharacterEncoding()));
			output.flush();
		} catch (Throwable e) {
			LOG.error("wrong while rewrite response output.", e);
		}
	}
	
	public void destroy() {
		idsServer = null;
		LOG.info(name + " destoryed.");
		name = null;
	}
}
