/*
 * Routes each request by the identity server's lifecycle state. While the server is stopped or
 * starting, it forwards to the setup status page. Otherwise a setup path is forwarded to its own
 * servlet path. Any other path goes to the init page or the setup wizard page while init or setup
 * is still pending, and reaches the rest of the chain only when neither is pending. The
 * IdentityServer is shared with other filters through the idmServer context attribute.
 */
package com.calbedor.idm.admin.filter;

import com.calbedor.idm.IdentityServer;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 初始化设置向导
 * 
 */
public class IDSSetupFilter implements Filter {

	private IdentityServer idsServer;
	private IDSAccessHelper idsAccessHelper;

	private static final Logger logger = Logger.getLogger(IDSSelfFilter.class);

	public void destroy() {
	}

	public void doFilter(ServletRequest srq, ServletResponse sresp,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) srq;
		HttpServletResponse response = (HttpServletResponse) sresp;

		// Checked first, so no encoding or other routing step runs while the server is not up.
		if (idsServer.isStopped() || idsServer.isStarting()) {
			request.getRequestDispatcher(this.idsAccessHelper.getSetupStatusPage()).forward(request, response);
			return;
		}

		String originEnc = request.getCharacterEncoding();
		String encoding = this.idsServer.getEncoding();
		logger.debug("The encoding configured in IDS is: " + encoding);
		request.setCharacterEncoding(encoding);
		if (logger.isDebugEnabled()) {
			String now = request.getCharacterEncoding();
			logger.debug("request: " + request.getServletPath()
					+ ", origin encoding: " + originEnc + ", now encoding: "
					+ now);
		}

		if (this.idsAccessHelper.isSetupPath(request.getServletPath())) {
			// 安装页面，再次转发到原路径
			String requestURL = request.getRequestURL().toString();
			logger.warn("this is install page, requestURL: " + requestURL
					+ ", request.getServletPath()="
					+ request.getServletPath());
			// Forwarding to the same path serves the setup page through the dispatcher instead of
			// continuing this filter chain.
			request.getRequestDispatcher(request.getServletPath()).forward(
					request, response);
			return;
		} else {
			// Init takes precedence over setup, so when both are pending the init page is shown
			// first.
			if (this.idsServer.shouldInit()) {
				// 打开初始化页面
				request.getRequestDispatcher(this.idsAccessHelper.getInitPage())
						.forward(request, response);
				return;
			} else if (this.idsServer.shouldSetup()) {
				// 打开配置向导页面
				request.getRequestDispatcher(
						this.idsAccessHelper.getSetupPage()).forward(request,
                        response);
				return;
			} else {
				// 访问其他页面
				chain.doFilter(request, response);
				return;
			}
		}
	}

	public void init(FilterConfig chain) throws ServletException {
		ServletContext application = chain.getServletContext();
		idsServer = (IdentityServer) application.getAttribute("idmServer");
		if (idsServer == null) {
			idsServer = IdentityServer.getInstance(application.getRealPath("/WEB-INF"));
			application.setAttribute("idmServer", idsServer);
			logger.info("application.setAttribute(idmServer) ok.");
		}
		logger.info("idsDosAttackFilter initialized successfully!");

		// Supplies the page paths and the setup-path test that doFilter relies on.
		idsAccessHelper = new IDSAccessHelper();
	}
}
