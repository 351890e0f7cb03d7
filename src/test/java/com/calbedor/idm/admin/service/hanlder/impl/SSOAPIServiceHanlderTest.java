/*
 * Drives the SSO API handler directly with requests and responses built as dynamic proxies. The
 * first test starts a server in a temporary WEB-INF. A logged-in browser checks its SSO status and
 * gets back a token and a return address, which keeps the application's host or falls back to the
 * application's url. The real simple-token service-provider client then builds resolve requests
 * that are passed to the handler, and the user is read back only for the issuing application
 * session. The second test serves ServiceServlet through WebHarness, lets the service provider's
 * logout reach it, and checks that the SSO session has ended. Both tests share
 * adminLoggedInWithDemoApp for setup and call for sending requests.
 */
package com.calbedor.idm.admin.service.hanlder.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.WebHarness;
import com.calbedor.idm.admin.service.ServiceServlet;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;
import com.calbedor.idm.saml.interact.IRequest;
import com.calbedor.idm.saml.common.SPConfig;
import com.calbedor.idm.saml.protocol.SimpleTokenClientProtocolManager;
import com.calbedor.idm.saml.sp.config.SPPropertyConfig;
import com.calbedor.idm.saml.sp.core.SimpleServiceProvider;
import com.calbedor.idm.util.Base64Util;

/**
 * The simple-token SSO API: a logged-in browser checking its SSO status gets a token for its co-application session;
 * the service provider's resolve request reads the user back; the token of another co-session, of another
 * co-application or a token never issued is refused; the service provider's logout ends the IDS session.
 */
public class SSOAPIServiceHanlderTest {

	@Test
	public void issuedTokenResolvesOnlyForItsCoAppSession() throws Exception {
		String webInf = Files.createTempDirectory("WEB-INF").toFile().getAbsolutePath();
		IdentityServer server = new IdentityServer();
		server.startServer(webInf);
		try {
			IDSContext ctx = server.getModelService();
			String ssoId = adminLoggedInWithDemoApp(ctx);
			// The handler is started before any request is sent to it.
			SSOAPIServiceHanlder handler = new SSOAPIServiceHanlder(ctx);
			handler.start();

			// This RelayState is on demoApp's registered host, so it is kept as given.
			String back = call(handler, ssoId, "request_type", "SimpleRedirectCheckSSOStatusRequest", "coAppName", "demoApp",
					"coSessionId", "cs1", "RelayState", Base64Util.encode("http://localhost:8081/demo/index.jsp"));
			// The expected redirect is the RelayState with the SSO id and then the token appended.
			// The token is the URL-decoded text after this prefix.
			String prefix = "http://localhost:8081/demo/index.jsp?com.calbedor.idm.gSessionId=" + ssoId + "&com.calbedor.idm.token=";
			assertTrue(back, back.startsWith(prefix));
			String token = URLDecoder.decode(back.substring(prefix.length()), "UTF-8");
			back = call(handler, ssoId, "request_type", "SimpleRedirectCheckSSOStatusRequest", "coAppName", "demoApp",
					"coSessionId", "cs1", "RelayState", Base64Util.encode("http://elsewhere.example/index.jsp"));
			assertTrue(back, back.startsWith("http://localhost:8081/demo?com.calbedor.idm.gSessionId=" + ssoId + "&"));

			// The real service-provider client, set up from its default property file, builds the
			// resolve request and parses the reply, so both sides must agree on the message
			// format.
			SimpleServiceProvider sp = new SimpleServiceProvider();
			sp.setConfig(new SPPropertyConfig(SPPropertyConfig.DEFAULT_CONFIG_FILE_NAME));
			SimpleTokenClientProtocolManager protocol = new SimpleTokenClientProtocolManager(sp);
			// The application and co-session match the ones the token was issued for, so the reply
			// carries the user.
			String ok = resolve(handler, protocol, token, "demoApp", "cs1");
			assertEquals("admin", protocol.getResponseResolver().resolve(ok).getIDSUser().getUserName());
			// the service provider validates the resolved token for its co-session: one created 3 h ago has expired
			HttpServletRequest cs1 = (HttpServletRequest) stub(HttpServletRequest.class, (p, m, a) -> "getSession".equals(m.getName())
					? stub(HttpSession.class, (q, n, b) -> "getId".equals(n.getName()) ? "cs1" : null) : null);
			assertTrue(protocol.getResponseResolver().resolve(ok).validate(cs1, null));
			// This token has the same shape as an issued one but a time 3 × 3600000 ms in the
			// past. Only the token text inside the resolved reply is swapped.
			String aged = Base64Util.encode("100_admin_demoApp_cs1_2_" + (System.currentTimeMillis() - 3 * 3600000L) + "_0123ABCD");
			assertFalse(protocol.getResponseResolver().resolve(ok.replace(token, aged)).validate(cs1, null));

			// This token has the shape of an issued one with a current time, but it was never put
			// into the handler's token map, so resolve must refuse it.
			String forged = Base64Util.encode("100_admin_demoApp_cs1_2_" + System.currentTimeMillis() + "_0123ABCD");
			// The three refused cases are a wrong co-session, a wrong application and a token that
			// was never issued. Each must get 401 and resolve to no user.
			for (String refused : new String[] { resolve(handler, protocol, token, "demoApp", "cs2"),
					resolve(handler, protocol, token, "otherApp", "cs1"), resolve(handler, protocol, forged, "demoApp", "cs1") }) {
				assertTrue(refused, refused.contains("<responseCode>401</responseCode>"));
				assertNull(protocol.getResponseResolver().resolve(refused).getIDSUser());
			}
		} finally {
			server.shutdownServer();
			new File(webInf).delete();
		}
	}

	/** The service provider's logout of its co-application session is posted to the IDS, which ends the SSO session. */
	@Test
	public void serviceProviderLogoutEndsTheIdsSession() throws Exception {
		// The harness starts a server and serves servlets at URLs that the service provider can
		// post to.
		WebHarness web = new WebHarness();
		try {
			web.serve("/service", new ServiceServlet());
			IDSContext ctx = web.server.getModelService();
			String ssoId = adminLoggedInWithDemoApp(ctx);
			SSOAPIServiceHanlder handler = new SSOAPIServiceHanlder(ctx);
			handler.start();
			// Co-logs demoApp's co-session cs1 into the admin SSO session, so that session is
			// linked to cs1 before the logout.
			call(handler, ssoId, "request_type", "SimpleRedirectCheckSSOStatusRequest", "coAppName", "demoApp", "coSessionId", "cs1",
					"RelayState", Base64Util.encode("http://localhost:8081/demo/index.jsp"));

			SPPropertyConfig config = new SPPropertyConfig(SPPropertyConfig.DEFAULT_CONFIG_FILE_NAME);
			// Points the service provider at the harness instead of its configured IDS address.
			config.setConfig(SPConfig.BASIC_SSO_IDS_URL, web.url(""));
			SimpleServiceProvider sp = new SimpleServiceProvider();
			sp.setConfig(config);
			Map<String, Object> attrs = new HashMap<String, Object>();
			HttpSession session = (HttpSession) stub(HttpSession.class, (p, m, a) -> "getId".equals(m.getName()) ? "cs1" : null);
			// One handler serves both request and response. Attributes live in a map, and the
			// session reports cs1, so the service provider acts for co-session cs1.
			InvocationHandler h = (p, m, a) -> {
				switch (m.getName()) {
				case "getSession": return session;
				case "getAttribute": return attrs.get(a[0]);
				case "setAttribute": return attrs.put((String) a[0], a[1]);
				case "getRemoteAddr": case "getServerName": return "127.0.0.1";
				case "getScheme": return "http";
				case "getContextPath": return "/demo";
				case "getServletPath": return "/logout.jsp";
				case "getServerPort": return 8081;
				// Returning null for a primitive result makes the proxy throw
				// NullPointerException, so boolean methods answer false.
				default: return m.getReturnType() == boolean.class ? false : null;
				}
			};
			sp.doSSOLogout((HttpServletRequest) stub(HttpServletRequest.class, h), (HttpServletResponse) stub(HttpServletResponse.class, h));
			assertFalse(ctx.getSSOSessionManager().isLoginedSession(ssoId));
		} finally {
			web.stop();
		}
	}

	/** Registers the co-application "demoApp" once and gives the id of an SSO session in which admin is logged in. */
	private static String adminLoggedInWithDemoApp(IDSContext ctx) throws Exception {
		CoApp app = new CoApp();
		app.setCoAppName("demoApp");
		app.setAllowIPs("*");
		app.setUrl("http://localhost:8081/demo");
		// If demoApp is already present, no second copy is added.
		if (ctx.getUIService().findCoAppByName("demoApp") == null) // the database outlives the first test's server
			ctx.getUIService().addCoApp(app);
		String ssoId = ctx.generateSessionId();
		ctx.getSSOSessionManager().createNew(ssoId, "127.0.0.1");
		assertTrue(ctx.getLoginController().login(new SimpleAuthnRequest("admin", "ChangeMe-1", null, "ids", "127.0.0.1"), ssoId, null));
		return ssoId;
	}

	/** The service provider's request builder makes the resolve request; it is posted as HttpClientTransporter does. */
	private static String resolve(SSOAPIServiceHanlder handler, SimpleTokenClientProtocolManager protocol, String token,
			String coAppName, String coSessionId) throws Exception {
		IRequest r = protocol.getRequestBuilder().build((HttpServletRequest) stub(HttpServletRequest.class,
				(p, m, a) -> a != null && "com.calbedor.idm.token".equals(a[0]) ? token : null));
		assertEquals("SimpleTokenResolveRequest", r.getRequestType());
		return call(handler, null, "request_type", r.getRequestType(), "SAMLRequest", r.getBase64RequestBody(), "clientIP",
				"127.0.0.1", "coAppName", coAppName, "issuer", "http://localhost:8081/demo", "coSessionId", coSessionId);
	}

	/** Sends one request to the handler; answers the redirect location, else the body written. */
	private static String call(SSOAPIServiceHanlder handler, String ssoId, String... kv) throws Exception {
		// kv holds alternating names and values and must have an even length.
		Map<String, Object> params = new HashMap<String, Object>(), attrs = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			params.put(kv[i], kv[i + 1]);
		StringWriter body = new StringWriter();
		PrintWriter out = new PrintWriter(body);
		// A one-element array lets the lambda record the redirect, because captured locals must be
		// effectively final.
		String[] redirect = new String[1];
		InvocationHandler h = (p, m, a) -> {
			switch (m.getName()) {
			case "getParameter": return params.get(a[0]);
			case "getAttribute": return attrs.get(a[0]);
			case "setAttribute": return attrs.put((String) a[0], a[1]);
			// The SSO id travels as the server's SSO cookie; a null id sends no cookies at all.
			case "getCookies": return ssoId == null ? null : new Cookie[] { new Cookie(IdentityServer.SSO_ID, ssoId) };
			case "getRemoteAddr": return "127.0.0.1";
			case "getRequestURL": return new StringBuffer("http://localhost:8080/ids/service");
			// Records the location; the value returned is ignored because sendRedirect is void.
			case "sendRedirect": return redirect[0] = (String) a[0];
			case "getWriter": return out;
			// Primitive results default to false or 0, because null would make the proxy throw;
			// other results get null.
			default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? (Object) 0 : null;
			}
		};
		handler.service((HttpServletRequest) stub(HttpServletRequest.class, h), (HttpServletResponse) stub(HttpServletResponse.class, h));
		// The writer is flushed before the body is read, so buffered output is included.
		out.flush();
		// A recorded redirect wins over anything written to the body.
		return redirect[0] != null ? redirect[0] : body.toString();
	}

	private static Object stub(Class<?> c, InvocationHandler h) {
		// Makes a proxy for one interface with this class's loader.
		return Proxy.newProxyInstance(SSOAPIServiceHanlderTest.class.getClassLoader(), new Class[] { c }, h);
	}
}
