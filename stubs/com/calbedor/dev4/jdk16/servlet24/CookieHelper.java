// Stand-in for the maker's library (com.calbedor.dev4): extends the project's com.calbedor.idm.util.CookieHelper
// with the members only this library's callers use. Holds only the members the project calls.
package com.calbedor.dev4.jdk16.servlet24;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CookieHelper extends com.calbedor.idm.util.CookieHelper {

	public CookieHelper(HttpServletRequest request, HttpServletResponse response) {
		super(request, response);
	}

	/** writes a cookie with path "/" that lives maxAge seconds */
	public void addCookie(String name, String value, int maxAge) {
		Cookie cookie = new Cookie(name, value);
		cookie.setMaxAge(maxAge);
		cookie.setPath("/");
		getResponse().addCookie(cookie);
	}

	/** the request's Cookie header */
	public String getCookiesHeader() {
		return getRequest().getHeader("Cookie");
	}

	/** the request's cookies as "name=value; ..." */
	public String getCookieStrings() {
		Cookie[] cookies = getRequest().getCookies();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; cookies != null && i < cookies.length; i++) {
			if (i > 0)
				sb.append("; ");
			sb.append(cookies[i].getName()).append('=').append(cookies[i].getValue());
		}
		return sb.toString();
	}
}
