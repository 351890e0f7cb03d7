/*
 * Wraps a web request, an API request or a server-side call behind one interface for the service
 * layer. When a request exists, the constructor copies the client IP, session ids, referrer, URI
 * and user agent into params, so those getters read params in every mode. Other reads branch on
 * whether request is null and then use params or the live request. setAttribute needs a request,
 * and the response methods need the response that only the two-argument getWebRequestContext
 * supplies.
 */
package com.calbedor.idm.util;

import com.calbedor.idm.data.bo.RequestInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 请求上下文: 包装一次Web请求、API请求或服务器内部(本地)调用, 供服务层取操作者、客户端与参数信息.
 * 本地调用的值取自参数表, 键为属性名(如"ClientTime"、"ReferURL"), 客户端地址为"clientIP".
 */
public class RequestContext {

	private final HttpServletRequest request;

	private final HttpServletResponse response;

	/**
	 * Picks the parameter that names the application: "appName" for API calls and "coAppName"
	 * otherwise.
	 */
	private final boolean api;

	/**
	 * For local calls the caller's map is used directly, not copied.
	 */
	private final Map<String, String> params;

	/**
	 * Web contexts take it from the request attribute "loginUserName"; API contexts leave it null.
	 */
	private final String userName;

	/**
	 * Set only when a request is given, so it stays null for local calls.
	 */
	private RequestInfo requestInfo;

	private RequestContext(HttpServletRequest request, HttpServletResponse response, boolean api,
			Map<String, String> params, String userName) {
		this.request = request;
		this.response = response;
		this.api = api;
		// A null map becomes an empty one, so the getters can call params.get without null checks.
		this.params = params == null ? new HashMap<String, String>() : params;
		this.userName = userName;
		if (request != null) {
			// 请求结束后仍可读取(如后台线程记日志): 客户端信息在此取出, 不再读已被容器回收的请求
			this.params.put("clientIP", RequestUtil.getClientIP(request));
			// These keys are the ones the getters below read, and a local caller supplies values
			// under the same names.
			this.params.put("ClientSessionId", RequestUtil.getParameterAndTrim(request, "coSessionId"));
			this.params.put("ServerSessionId", (String) request.getAttribute("ssoSessionId"));
			this.params.put("ReferURL", RequestUtil.getReferUrl(request));
			this.params.put("Uri", request.getRequestURI());
			this.params.put("UserAgent", RequestUtil.getUserAgent(request));
			this.requestInfo = new RequestInfo();
			requestInfo.setIpList(RequestUtil.getXForwardedFor(request));
			requestInfo.setUserAgent(RequestUtil.getUserAgent(request));
			requestInfo.setAllHeaders(RequestUtil.getRequestInfo(request));
		}
	}

	public static RequestContext getWebRequestContext(HttpServletRequest request) {
		return getWebRequestContext(request, null);
	}

	public static RequestContext getWebRequestContext(HttpServletRequest request, HttpServletResponse response) {
		// request must not be null here, because the user name is read from it.
		return new RequestContext(request, response, false, null, (String) request.getAttribute("loginUserName"));
	}

	public static RequestContext getAPIRequestContext(HttpServletRequest request) {
		return new RequestContext(request, null, true, null, null);
	}

	public static RequestContext getLocalRequestContext() {
		return getLocalRequestContext((String) null);
	}

	/** @param userName 操作者 */
	public static RequestContext getLocalRequestContext(String userName) {
		return getLocalRequestContext(null, userName);
	}

	public static RequestContext getLocalRequestContext(Map<String, String> params, String userName) {
		return new RequestContext(null, null, false, params, userName);
	}

	/**
	 * Local calls read key from params, while request-based calls get the supplied webValue.
	 */
	private String get(String key, String webValue) {
		return request == null ? params.get(key) : webValue;
	}

	public String getParameter(String name) {
		return request == null ? params.get(name) : RequestUtil.getParameterAndTrim(request, name);
	}

	public boolean getParameterAsBool(String name, boolean defValue) {
		String value = StringHelper.trim(getParameter(name));
		// A blank or missing value gives defValue; anything else goes to
		// StringHelper.parseBoolean.
		return StringHelper.isEmpty(value) ? defValue : StringHelper.parseBoolean(value);
	}

	public Map getParameterMap() {
		// Local calls get the internal params map itself, so changes the caller makes show in
		// later reads.
		return request == null ? params : request.getParameterMap();
	}

	public Enumeration getParameterNames() {
		return request == null ? Collections.enumeration(params.keySet()) : request.getParameterNames();
	}

	public String getHeader(String name) {
		// Local calls have no headers and always get null.
		return request == null ? null : request.getHeader(name);
	}

	public String getUserName() {
		return userName;
	}

	public String getCoAppName() {
		return getParameter(api ? "appName" : "coAppName");
	}

	public String getClientIP() {
		return params.get("clientIP");
	}

	/** 客户端的操作时间(毫秒); 未给出时为当前时间 */
	public long getClientTime() {
		// webValue is null, so a request-based context always reports the current time, while a
		// local call with ClientTime "1000" gets 1000.
		String time = get("ClientTime", null);
		return StringHelper.isEmpty(time) ? System.currentTimeMillis() : StringHelper.parseLong(time);
	}

	public String getClientSessionId() {
		return params.get("ClientSessionId");
	}

	public String getServerSessionId() {
		return params.get("ServerSessionId");
	}

	public String getReferURL() {
		return params.get("ReferURL");
	}

	public String getUri() {
		return params.get("Uri");
	}

	public String getUserAgent() {
		return params.get("UserAgent");
	}

	/** 日志用的客户端信息; 本地调用时为null */
	public RequestInfo getRequestInfo() {
		return requestInfo;
	}

	/** 存入HttpSession(如报表图片Servlet读取的JasperPrint) */
	public void setAttribute(String name, Object value) {
		// getSession creates the HTTP session if none exists; without a request this throws
		// NullPointerException.
		request.getSession().setAttribute(name, value);
	}

	public void setResponseContentType(String contentType) {
		response.setContentType(contentType);
	}

	public PrintWriter getRepsonseWriter() throws IOException {
		return response.getWriter();
	}

	public void sendRedirect(String url) throws IOException {
		response.sendRedirect(url);
	}

	public String toString() {
		// For example "web[/app/x, user=bob]" or "local[user=null, {}]".
		return request == null ? "local[user=" + userName + ", " + params + "]"
				: (api ? "api[" : "web[") + request.getRequestURI() + ", user=" + userName + "]";
	}
}
