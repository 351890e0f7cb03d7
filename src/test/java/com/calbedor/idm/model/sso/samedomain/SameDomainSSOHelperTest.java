/*
 * Checks SameDomainSSOHelper's token and cookie helpers without a server. A generated token gives
 * back its SSO id and expiry and is valid until then, while expired, malformed and null tokens are
 * rejected. The request and the response are JDK dynamic proxies: the request answers only
 * getServerName, and the response records the first argument of every call as a Cookie.
 */
package com.calbedor.idm.model.sso.samedomain;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class SameDomainSSOHelperTest {

	@Test
	public void tokenGivesSessionIdUntilItExpires() {
		long until = System.currentTimeMillis() + 60000;
		String t = SameDomainSSOHelper.generateSDToken("sso1", until);
		assertEquals("sso1", SameDomainSSOHelper.getSSOIdFromSDToken(t));
		assertEquals(until, SameDomainSSOHelper.getValidTimeFromSDToken(t));
		assertTrue(SameDomainSSOHelper.isSDTokenValid(t));
	}

	@Test
	public void expiredOrMalformedTokenIsInvalid() {
		// An expiry one millisecond in the past already makes the token invalid. Strings not made
		// by generateSDToken give null and 0 from the parsers instead of throwing.
		assertFalse(SameDomainSSOHelper.isSDTokenValid(SameDomainSSOHelper.generateSDToken("sso1", System.currentTimeMillis() - 1)));
		assertFalse(SameDomainSSOHelper.isSDTokenValid("sso1_soon"));
		assertFalse(SameDomainSSOHelper.isSDTokenValid(null));
		assertNull(SameDomainSSOHelper.getSSOIdFromSDToken("sso1"));
		assertNull(SameDomainSSOHelper.getSSOIdFromSDToken("a_b_99999999999999"));
		assertEquals(0, SameDomainSSOHelper.getValidTimeFromSDToken("a_b_99999999999999"));
	}

	@Test
	public void tokenCookieGoesToConfiguredAndCurrentDomain() {
		final List<Cookie> out = new ArrayList<Cookie>();
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, a) -> "getServerName".equals(m.getName()) ? "sso.a.example.com" : null);
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletResponse.class }, (p, m, a) -> out.add((Cookie) a[0]) ? null : null);
		SameDomainSSOHelper.plantSameDomainCookie(req, resp, "t1", false, ".a.example.com", "/");
		// With the flag false, nothing is written to the response.
		assertTrue(out.isEmpty());
		SameDomainSSOHelper.plantSameDomainCookie(req, resp, "t1", true, ".a.example.com", "/");
		// With the flag true, there are two cookies. The configured domain comes first, then one
		// derived from the server name sso.a.example.com, with or without a leading dot, which
		// carries the token under a fixed cookie name.
		assertEquals(2, out.size());
		assertEquals(".a.example.com", out.get(0).getDomain());
		assertTrue(out.get(1).getDomain().matches("\\.?example\\.com"));
		assertEquals("t1", out.get(1).getValue());
		assertEquals("trsidssdssotoken", out.get(1).getName());
	}
}
