// Stand-in for the maker's library (com.calbedor.dev4): request wrapper that can read the original client
// IP from a proxy header; delegates to com.calbedor.idm.util.RequestUtil. Holds only the members the
// project calls.
package com.calbedor.dev4.security.http;

import com.calbedor.idm.util.RequestUtil;

import javax.servlet.http.HttpServletRequest;

public class HttpServletRequestWrapper extends javax.servlet.http.HttpServletRequestWrapper {

	public HttpServletRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	/** client IP taken from the given header when present, else the socket's remote address */
	public String getRemoteAddr(String httpHeaderOfOriginalClientIp) {
		return RequestUtil.getRemoteAddr((HttpServletRequest) getRequest(), httpHeaderOfOriginalClientIp);
	}
}
