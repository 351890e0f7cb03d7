/*
 * A servlet filter that throttles clients which send too many requests in a time window. It reads
 * every setting from global configuration on each request, so configuration changes apply without
 * a restart. init creates the DosAttackJudger and reuses or creates the IdentityServer shared
 * under the idmServer application attribute. doFilter passes a request straight through when the
 * mode cannot be read or the filter is disabled. Otherwise the judger first decides whether the
 * path and IP are exempt under the include or exclude mode. It then checks whether the IP exceeded
 * the click limit; if so, the event is logged and the request is forwarded to a warning page
 * instead of continuing down the chain.
 */
package com.calbedor.idm.admin.filter;

import com.calbedor.dev4.security.dos.DosAttackJudger;
import com.calbedor.dev4.security.http.HttpServletRequestWrapper;
import com.calbedor.dev4.util.StringHelperInDev4CompJDK14;
import com.calbedor.idm.GlobalConfigMgr;
import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.LogUtil;

import java.io.IOException;
import java.util.Set;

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
import org.hibernate.util.StringHelper;

/**
 * 过滤用户单位时间内的过度点击,以防DOS攻击；相关参数从系统全局配置中读取。
 */
public class IDSDosAttackFilter implements Filter {
	private DosAttackJudger dosJudger; // 防dos攻击的判定器
	private IdentityServer idsServer;

	/**
	 * Holds the last non-empty configured path list. It is returned unchanged when the configured
	 * value becomes empty, and is null until a value has been read.
	 */
	private Set pathSet;
	/**
	 * Holds the last non-empty configured IP list, with the same caching rule as pathSet.
	 */
	private Set excludeIpSet;

	// 过滤模式: 白名单
	public static final String MODE_INCLUDE = "include";
	// 过滤模式: 黑名单
	public static final String MODE_EXCLUDE = "exclude";

	private static final Logger logger = Logger
			.getLogger(IDSDosAttackFilter.class);

	public void destroy() {
		// Stops the judger before dropping it, so init must have run first.
		dosJudger.stop();
		dosJudger = null;
	}

	public void init(FilterConfig chain) throws ServletException {
		dosJudger = new DosAttackJudger();

		ServletContext application = chain.getServletContext();

		// Reuses the server stored in the application context so other components share the same
		// instance. A new server is created and stored only when the attribute is absent.
		idsServer = (IdentityServer) application.getAttribute("idmServer");
		if (idsServer == null) {
			idsServer = new IdentityServer();
			application.setAttribute("idmServer", idsServer);
			logger.info("application.setAttribute(idmServer) ok.");
		}
		logger.info("idsDosAttackFilter initialized successfully!");
	}

	public void doFilter(ServletRequest srq, ServletResponse sresp,
			FilterChain chain) throws IOException, ServletException {
		String filterMode = null;
		try {
			// If configuration cannot be read, the request is let through unfiltered rather than
			// blocked.
			filterMode = getFilterMode();
		} catch (Exception e) {
			chain.doFilter(srq, sresp);
			return;
		}
		if (logger.isDebugEnabled())
			logger.debug("filterMode: " 
					+  filterMode 
					+ ", timeUnit: "
					+ getTimeUnit() 
					+ ", maxClickPerTimeUnit: "
					+ getMaxClickPerTimeUnit()
					+ ", httpHeaderOfOriginalClientIp: "
					+ getHttpHeaderOfOriginalClientIp()
					+ "; pathSet: "
					+ getPathSet() 
					+ ", excludeIpSet: "
					+ getExcludeIpSet() 
					+ ", filterEnabled: "
					+ isFilterEnabled() 
					+ ", expiryTimeAsSecond: "
					+ getExpiryTimeAsSecond() 
					+ ", warnPagePath: "
					+ getWarnPagePath());
					
		if (!isFilterEnabled()) {
			chain.doFilter(srq, sresp);
			return;
		}

		HttpServletRequest request = (HttpServletRequest) srq;
		HttpServletResponse response = (HttpServletResponse) sresp;
		
		/**
		 * 因为HttpServletRequest对象没有getRemoteAddr(String httpHeaderOfOriginalClientIp)方法，
		 * 所以要加上HttpServletRequestWrapper的封装。
		 */
		HttpServletRequestWrapper requestWrapper = new HttpServletRequestWrapper(
				request);
		
		String currentPath = request.getServletPath();
		// The wrapper takes the configured header name, so the address that gets judged can come
		// from that header rather than from the socket.
		String clientIp = requestWrapper
				.getRemoteAddr(getHttpHeaderOfOriginalClientIp());

		// Converts seconds to milliseconds. With the defaults, a 60-second expiry becomes 60000.
		dosJudger.setExpiryTime(getExpiryTimeAsSecond() * 1000);

		logger.debug("");
		logger.debug("");
		logger.debug("Requesting path: " 
				+ currentPath 
				+ "; clientIp: "
				+ clientIp);
		// True means the path or IP falls outside the filtered set for the current mode, so no
		// click limit is applied.
		if (dosJudger.shouldPass(getPathSet(), 
									getExcludeIpSet(),
									filterMode, 
									currentPath, 
									clientIp)) {
			chain.doFilter(request, response);
			return;
		}

		// The SSO session is looked up only for the log record. When there is no session, a null
		// id is logged.
		ISSOSession ssoSession = idsServer.getModelService()
											.getSSOSessionManager()
											.getSSOSession(request, response);
		String ssoSessionId = (ssoSession != null ? ssoSession.getId() : null);

		if (dosJudger.shouldDenyBySuspect(getTimeUnit(), 
											getMaxClickPerTimeUnit(),
											clientIp)) {

			idsServer.getModelService().getLogManager().log(
					"系统可能存在IP恶意攻击，拒绝当前IP的请求,"+ "系统当前维护IP总数["+ dosJudger.getMapSize() + "]!",
					"SYSTEM", (byte) 4,
					clientIp, ssoSessionId, -1, "ids",
					null, dosJudger.getRequestInfo( clientIp ), LogUtil.getCaller() );

			String warnHint = getWarnHint();
			// The hint is Base64-encoded before it is placed in the message attribute that the
			// warning page reads.
			request.setAttribute("message", Base64Util.encode(warnHint));
			request.getRequestDispatcher( getWarnPagePath() ).forward(request,
					response);
			logger.debug("suspect system may be attacked by clientIp["
							+ clientIp 
							+ "], TimeUnit["
							+ getTimeUnit() 
							+ "], MaxClickPerTimeUnit["
							+ getMaxClickPerTimeUnit() 
							+ "], requestInfo["
							+ dosJudger.getRequestInfo(clientIp) 
							+ "], come to warnPage["
							+ getWarnPagePath() 
							+ "] with warnHint[" + warnHint
							+ "], warnHintBase64ed["
							+ Base64Util.encode(warnHint, idsServer.getEncoding())
							+ "]");
			return;
		}// end if

		// The client is within its click limit, so the request continues normally.
		chain.doFilter(request, response);
		return;
	}// end method: doFilter()

	public int getTimeUnit() {
		// Length of the counting window. The default of 60 is also the default expiry in seconds.
		int defaultTimeUnit = 60;
		return idsServer.getModelService().getGlobalConfigMgr()
                .getConfigValueAsInt("sys.security.dos_attack_filter_time_unit",
				                    defaultTimeUnit);
	}

	public int getMaxClickPerTimeUnit() {
		// With the defaults, a third request within one window exceeds the limit of 2.
		int defaultMaxClickPerTimeUnit = 2;
		return idsServer.getModelService().getGlobalConfigMgr()
				.getConfigValueAsInt(
						"sys.security.dos_attack_filter_max_click_per_time_unit",
						defaultMaxClickPerTimeUnit);
	}

	public String getHttpHeaderOfOriginalClientIp() {
		return idsServer.getOriginalClientIPHttpHeaderToken();
	}

	public Set getPathSet() {
		String pathString = idsServer.getModelService().getGlobalConfigMgr()
				.getConfigValue("sys.security.dos_attack_filter_path");
		// An empty configured value keeps the previously cached set instead of clearing it.
		if (StringHelper.isEmpty(pathString)) {
			return pathSet;
		}
		// The value is split on semicolons, so "/a.jsp;/b.jsp" yields a set of two paths.
		String[] pathArray = StringHelperInDev4CompJDK14.split(pathString, ";");
		pathSet = StringHelperInDev4CompJDK14.StringArrayToSet(pathArray);
		return pathSet;
	}

	public Set getExcludeIpSet() {
		String excludeIpString = idsServer.getModelService()
				.getGlobalConfigMgr().getConfigValue(
						"sys.security.dos_attack_filter_exclude_ip");
		if (StringHelper.isEmpty(excludeIpString)) {
			return excludeIpSet;
		}
		String[] excludeIpArray = StringHelperInDev4CompJDK14.split(
				excludeIpString, ";");
		excludeIpSet = StringHelperInDev4CompJDK14
				.StringArrayToSet(excludeIpArray);
		return excludeIpSet;
	}

	String getFilterMode() {
		IDSContext modelService = idsServer.getModelService();
		GlobalConfigMgr globalConfigMgr = modelService.getGlobalConfigMgr();
		// Defaults to include mode when nothing is configured.
		return globalConfigMgr.getConfigValue(
				"sys.security.dos_attack_filter_mode", MODE_INCLUDE);
	}

	boolean isFilterEnabled() {
		// The filter is disabled unless configuration explicitly enables it.
		return idsServer.getModelService().getGlobalConfigMgr()
				.getConfigValueAsBool(
						"sys.security.dos_attack_filter_enabled", false);
	}

	public String getWarnHint() {
		return idsServer.getModelService().getGlobalConfigMgr()
				.getConfigValue(
						"sys.security.dos_attack_filter_warn_hint",
						"您访问过于频繁，请稍后重试!");
	}

	public long getExpiryTimeAsSecond() {
		// Falls back to the configured time unit, so with all defaults requests expire after 60
		// seconds.
		return idsServer.getModelService().getGlobalConfigMgr()
				.getConfigValueAsInt(
						"sys.security.dos_attack_filter_request_expiry_time",
						getTimeUnit());
	}

	public String getWarnPagePath() {
		// Path the blocked request is forwarded to, /info.jsp unless configured otherwise.
		return idsServer.getModelService().getGlobalConfigMgr()
				.getConfigValue("sys.security.dos_attack_filter_warn_page_path",
						"/info.jsp");
	}

} // end class IDSDosAttackFilter
