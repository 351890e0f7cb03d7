/*
 * Chooses a locale for each request and makes it available, along with proxy IPs, the user agent
 * and a start time, as thread-local values on the model service while the rest of the chain runs.
 * The locale starts as the JVM default, is replaced by the request locale, and is replaced again
 * by the locale of an existing SSO session when the server is running. The thread-local values are
 * cleared once the chain returns.
 */
package com.calbedor.idm.admin.filter;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.util.Locale;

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
 * 支持多语言Filter。
 * <p>
 * 用户可将本Filter配置在Web.xml中。demo如下：<br>
 * &lt; filter-mapping &gt;<br>
&lt;  filter-name &gt;LocaleFilter &lt;/ filter-name &gt;<br>
&lt;  url-pattern &gt;/index.jsp &lt;/url-pattern &gt; <br>
&lt; /filter-mapping &gt;<br>
 * </p>
 * 就可以在Index.jsp中直接获取所登录用户的语言偏好。
 */
public class LocaleFilter implements Filter {
	private IdentityServer idmServer;

	private static final Logger logger = Logger.getLogger(LocaleFilter.class);

	public void init(FilterConfig chain) throws ServletException {
		ServletContext application = chain.getServletContext();
		// Shares one IdentityServer with the other filters through the idmServer attribute,
		// creating and publishing it if no filter has done so yet.
		idmServer = (IdentityServer) application.getAttribute("idmServer");
		if (idmServer == null) {
			idmServer = IdentityServer.getInstance(application.getRealPath("/WEB-INF"));
			application.setAttribute("idmServer", idmServer);
			logger.info("application.setAttribute(idmServer) ok.");
		}

		logger.info("LocaleFilter initialized successfully!");
	}

	public void doFilter(ServletRequest srq, ServletResponse sresp,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) srq;
		HttpServletResponse response = (HttpServletResponse) sresp;
		
		Locale locale = Locale.getDefault();
		if(logger.isDebugEnabled()) {
			logger.debug("get ids service Locale:" + locale);
		}
		// The request locale, taken from the client's language preference, overrides the JVM
		// default.
		if(request.getLocale() != null) {
			locale = request.getLocale();
			if(logger.isDebugEnabled()) {
				logger.debug("request Locale:" + locale);
			}
		}
		// The session is looked up only while the server is running, and the false flag means no
		// session is created here; a session locale takes priority over the other sources.
		if (idmServer.isRunning()) {
			ISSOSession ssoSession = this.idmServer.getModelService()
					.getSSOSessionManager().getSSOSession(request, response, false);
			if (ssoSession != null && ssoSession.getLocale() != null) {
				locale = ssoSession.getLocale();
				if(logger.isDebugEnabled()) {
					logger.debug("get user[" + ssoSession.getLoginUserName()
							+ "], language[" + ssoSession.getLanguage() + "],user Locale:" + locale);
				}
			}
		}
		
		setAndClearThreadLocal(srq, sresp, chain, locale);
	}

	private void setAndClearThreadLocal(ServletRequest srq,
			ServletResponse sresp, FilterChain chain, Locale locale) throws IOException,
			ServletException {
		// Code further down the chain on this thread reads these values from the model service,
		// and each one set here has a matching clear after the chain.
		idmServer.getModelService().setTLLocale(locale);
		//用于IDM取用户真实访问IP
		if(!StringHelper.isEmpty(idmServer.getOriginalClientIPHttpHeaderToken())){
			srq.setAttribute("XForwardedFor-Name", idmServer.getOriginalClientIPHttpHeaderToken());
			idmServer.getModelService().setTLProxyIPs(
					RequestUtil.getXForwardedFor((HttpServletRequest) srq));
		}
		idmServer.getModelService().setTLUserAgent(
				RequestUtil.getUserAgent((HttpServletRequest) srq));
		//用于记录处理时间
		idmServer.getModelService().setTLBeginTime(System.currentTimeMillis());
		chain.doFilter(srq, sresp);
		// The clears follow the chain call, so the values stay set for the whole request on this
		// thread and do not carry over to the next request the thread handles.
		idmServer.getModelService().clearTLLocale();
		idmServer.getModelService().clearTLProxyIPs();
		idmServer.getModelService().clearTLUserAgent();
		idmServer.getModelService().clearTLBeginTime();
	}

	public void destroy() {
	}
}
