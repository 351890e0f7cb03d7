/*
 * Reads cookies from one request and writes them to the paired response, which the constructors
 * bind for the helper's lifetime. Every write goes through setCookie, which defaults the path to
 * "/" and sets a domain only when getDomain yields one from domainLevel. Removal is a write of an
 * empty value with max age 0.
 */
package com.calbedor.idm.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cookie读写. 写入的Cookie路径为"/"; domainLevel大于0时, Cookie的域为请求主机名的后domainLevel级域名.
 */
public class CookieHelper {

	private HttpServletRequest request;

	private HttpServletResponse response;

	/**
	 * Zero or less means cookies are written without a Domain attribute, so they stay host-only.
	 */
	private int domainLevel;

	public CookieHelper(HttpServletRequest request, HttpServletResponse response) {
		this(request, response, 0);
	}

	public CookieHelper(HttpServletRequest request, HttpServletResponse response, int domainLevel) {
		this.request = request;
		this.response = response;
		this.domainLevel = domainLevel;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	/** 请求中没有该Cookie时返回null */
	public Cookie getCookie(String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null || name == null) {
			return null;
		}
		for (int i = 0; i < cookies.length; i++) {
			// When the request carries several cookies of that name, the first match wins.
			if (name.equals(cookies[i].getName())) {
				return cookies[i];
			}
		}
		return null;
	}

	public String getValue(String name) {
		Cookie cookie = getCookie(name);
		return cookie == null ? null : cookie.getValue();
	}

	/** 写入会话Cookie(浏览器关闭即失效) */
	public void addCookie(String name, String value) {
		setCookie(name, value, -1, "/", getDomain());
	}

	public void removeCookie(String name) {
		removeCookie(name, "/", getDomain());
	}

	public void removeCookie(String name, String path, String domain) {
		// Max age 0 tells the browser to delete the cookie. The path and domain must match the
		// ones used when it was set, or a different cookie is targeted.
		setCookie(name, "", 0, path, domain);
	}

	private void setCookie(String name, String value, int maxAge, String path, String domain) {
		Cookie cookie = new Cookie(name, value);
		cookie.setMaxAge(maxAge);
		cookie.setPath(StringHelper.isEmpty(path) ? "/" : path);
		if (!StringHelper.isEmpty(domain)) {
			cookie.setDomain(domain);
		}
		response.addCookie(cookie);
	}

	private String getDomain() {
		return domainLevel > 0 ? UrlUtil.getDomainByLevel(request.getServerName(), domainLevel) : null;
	}
}
