/*
 * Sends requests through the servlets and the SSO filter to one server started for the whole
 * class. Each call uses an Http object, which answers as request, response and session through
 * dynamic proxies. Setup adds demoApp if it is absent and starts an agent endpoint; the endpoint's
 * URL becomes the agent's protocol.http.url, so the filter's agent talks to this server. Teardown
 * deletes only the application it added, stops the endpoint and shuts down the server. The tests
 * follow a login from the filter through the login servlets, check which callers the API servlets
 * answer, and check which hosts may receive redirects that carry session ids.
 */
package com.calbedor.idm.admin.servlet;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.admin.service.ServiceServlet;
import com.calbedor.idm.client.filter.GeneralSSOFilter;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.interact.agent.AgentFactory;
import com.calbedor.idm.interact.server.AgentEndpointBehindGate;
import com.calbedor.idm.model.coapp.CoAppManager;
import com.calbedor.idm.util.Base64Util;

/**
 * The SSO jobs through their servlet and filter entry points on one started server with the co-application "demoApp":
 * global login and co-login, the remote API (refused without a licence, read-only API answered), the SSO filter (its
 * agent's packets handed to the server's operators behind the licence gate).
 */
public class SSOEntryPointsTest {
	/**
	 * These static fields are shared by all tests, from start through stop.
	 */
	private static String webInf;
	private static IdentityServer server;
	private static CoApp app;
	private static AgentEndpointBehindGate endpoint;

	@BeforeClass
	public static void start() throws Exception {
		webInf = Files.createTempDirectory("WEB-INF").toFile().getAbsolutePath();
		server = new IdentityServer();
		server.startServer(webInf);
		// app is set only when this class adds demoApp, so teardown deletes nothing that existed
		// before.
		if (server.getModelService().getUIService().findCoAppByName("demoApp") == null) {
			app = new CoApp();
			app.setCoAppName("demoApp");
			app.setAllowIPs("*");
			server.getModelService().getUIService().addCoApp(app);
		}
		endpoint = new AgentEndpointBehindGate(server);
		Map<String, String> agentProps = new HashMap<String, String>();
		// The endpoint's URL becomes the agent's protocol URL, so the filter's agent calls this
		// server.
		agentProps.put("protocol.http.url", endpoint.start());
		AgentFactory.getInstance().updateProperties(agentProps);
	}

	/** The in-memory database outlives the server in this JVM: the co-application added here goes again. */
	@AfterClass
	public static void stop() throws Exception {
		try {
			// Deletes demoApp only if setup added it; the finally block stops the endpoint and
			// server even if the delete fails.
			if (app != null)
				server.getModelService().getDbAccessor().delete(app);
		} finally {
			endpoint.stop();
			server.shutdownServer();
		}
		new File(webInf).delete();
	}

	/**
	 * The filter sends an unknown co-session to the LoginServlet; the global login refuses a wrong password, then logs the
	 * co-session in; the filter loads the user; another co-session of the same browser co-logs in with the global session.
	 */
	@Test
	public void filterGlobalLoginAndCoLogin() throws Exception {
		GeneralSSOFilter filter = new GeneralSSOFilter();
		// A null handler gives the default handler from proxy, so the filter reads its context and
		// the started server from there.
		filter.init((FilterConfig) proxy(FilterConfig.class, null));
		try {
			// The first request has no cookie and a new co-session, so the filter does not
			// continue the chain and redirects to LoginServlet.
			Http first = new Http().filter(filter);
			assertFalse(first.chained);
			// The URL is split into its address and query; coAppName, coSessionId and surl arrive
			// Base64-encoded.
			String[] url = first.redirect.split("\\?");
			assertEquals("http://localhost:8080/ids/LoginServlet", url[0]);
			Map<String, String> q = query(url[1]);
			assertEquals("demoApp", Base64Util.decode(q.get("coAppName")));
			assertEquals(first.session.getId(), Base64Util.decode(q.get("coSessionId")));
			assertEquals("http://localhost:8081/demo/index.jsp", Base64Util.decode(q.get("surl")));

			HttpServlet global = init(new GlobalLoginServlet());
			Http bad = new Http(login(first.session.getId(), "wrong")).get(global);
			// The wrong password may end in either a redirect or a forward, so whichever was
			// recorded is checked for the login page, the expected error code and
			// loginResult=fail.
			String fail = bad.redirect != null ? bad.redirect : bad.forward;
			assertTrue(fail, fail.startsWith("/ids/globalLoginPage.jsp?") && fail.contains("&errCode=1020&") && fail.contains("loginResult=fail"));

			Http ok = new Http(login(first.session.getId(), "ChangeMe-1")).get(global);
			// A successful login adds the SSO cookie; its value finds the session, whose id must
			// appear in the return URL.
			String gSessionId = server.getModelService().getSSOSessionManager().findSSOSession(ssoCookie(ok)).getId();
			assertEquals("http://localhost:8081/demo/index.jsp?com.calbedor.idm.gSessionId=" + gSessionId, ok.redirect);
			// A new request sharing the first co-session now passes the filter, which has stored
			// the user name in that session.
			Http again = new Http();
			again.session = first.session;
			again.filter(filter);
			assertTrue(again.chained);
			assertEquals("admin", first.sess.get("loginUser"));

			// Another co-session, co3, that presents the global cookie is co-logged in and sent
			// straight to its surl.
			Http co = new Http("coAppName", b64("demoApp"), "coSessionId", b64("co3"), "surl", b64("http://localhost:8081/demo/a.jsp"));
			co.cookies.add(new Cookie(IdentityServer.SSO_ID, gSessionId));
			co.get(init(new LoginServlet()));
			assertEquals("http://localhost:8081/demo/a.jsp", co.redirect);
			CoApp urlApp = new CoApp(); // with a registered url, a surl on another host goes to the app's url
			urlApp.setCoAppName("urlApp");
			urlApp.setAllowIPs("*");
			urlApp.setUrl("http://localhost:8081/demo");
			server.getModelService().getUIService().addCoApp(urlApp);
			try {
				// Each pair is a surl and the expected redirect: a surl on another host goes to
				// the app's url, and a surl on the same host is kept.
				for (String[] surl : new String[][] { { "http://otherhost:8081/demo/a.jsp", "http://localhost:8081/demo" },
						{ "http://localhost:8081/demo/b.jsp", "http://localhost:8081/demo/b.jsp" } }) {
					Http to = new Http("coAppName", b64("urlApp"), "coSessionId", b64("co5"), "surl", b64(surl[0]));
					to.cookies.add(new Cookie(IdentityServer.SSO_ID, gSessionId));
					assertEquals(surl[1], to.get(init(new LoginServlet())).redirect);
				}
			} finally {
				server.getModelService().getDbAccessor().delete(urlApp);
			}

			// Without the global cookie, a new co-session is sent to the global login page.
			Http anon = new Http("coAppName", b64("demoApp"), "coSessionId", b64("co4"), "surl", b64("http://localhost:8081/demo/a.jsp"));
			assertTrue(anon.get(init(new LoginServlet())).redirect.startsWith("/ids/globalLoginPage.jsp?"));
		} finally {
			filter.destroy();
		}
	}

	@Test
	public void remoteApiRefusedWithoutLicenceWhileApiServletAnswers() throws Exception {
		// Under the remoteapi service type, ServiceServlet refuses the call with code -2; the test
		// checks only the start of the message.
		Http remote = new Http("idsServiceType", "remoteapi", "type", "xml", "method", "qServerStatus", "appName", "demoApp").get(init(new ServiceServlet()));
		assertTrue(remote.text(), remote.text().contains("<code>-2</code><desc>服务器的注册码不合法"));

		// The API servlet answers the same status query with code 0.
		Http api = new Http("method", "qServerStatus", "appName", "demoApp").get(init(new APIServletIPSecurity()));
		assertTrue(api.text(), api.text().contains("<code>0</code><desc>sso Server is Running</desc>"));
	}

	/** The remote API serves a known co-application calling from an address its allowIPs admit, and no other caller. */
	@Test
	public void apiServletAdmitsOnlyKnownCoAppFromAllowedAddress() throws Exception {
		CoApp far = new CoApp();
		far.setCoAppName("farApp");
		far.setAllowIPs("10.1.2.3");
		server.getModelService().getUIService().addCoApp(far);
		try {
			HttpServlet api = init(new APIServletIPSecurity());
			Http unknown = new Http("method", "qServerStatus", "appName", "noSuchApp").get(api);
			// An unknown application and a caller outside allowIPs both get code 10001.
			assertTrue(unknown.text(), unknown.text().contains("<code>10001</code>"));
			Http outside = new Http("method", "qServerStatus", "appName", "farApp").get(api);
			assertTrue(outside.text(), outside.text().contains("<code>10001</code>"));

			// An allowed caller gets an entry response that holds a User element.
			Http jit = new Http("method", "jitUserQueryForManage", "appName", "demoApp", "userName", "admin").get(api);
			assertTrue(jit.text(), jit.text().contains("<response type=\"entry\"><User>"));
		} finally {
			server.getModelService().getDbAccessor().delete(far);
		}
	}

	/** The co-application login service (method=login) logs a user in only with his password. */
	@Test
	public void coAppLoginServiceChecksThePassword() throws Exception {
		HttpServlet service = init(new GlobalService4CoApp());
		// Here every value is Base64-encoded, unlike in login. A wrong password redirects with an
		// error code and loginResult=fail, and no session is bound to svc1.
		Http bad = new Http(serviceLogin("svc1", "wrong")).get(service);
		assertTrue(bad.redirect, bad.redirect.contains("&errCode=") && bad.redirect.endsWith("&loginResult=fail"));
		assertNull(server.getModelService().getSSOSessionManager().findSSOSession("demoApp", "svc1"));

		// The right password redirects to the surl, and the session bound to demoApp's svc2 is
		// logged in.
		Http ok = new Http(serviceLogin("svc2", "ChangeMe-1")).get(service);
		assertEquals("http://localhost:8081/demo/index.jsp", ok.redirect);
		assertTrue(server.getModelService().getSSOSessionManager().findSSOSession("demoApp", "svc2").isLogined());
	}

	/**
	 * The global session id (askGlobalSess) and the logout return (clearAL) go only to the IDS or a co-application's registered
	 * url: here demoApp's, on coapp.example; the built-in "ids" has none.
	 */
	@Test
	public void sessionIdAndLogoutReturnGoOnlyToIdsOrCoApp() throws Exception {
		CoAppManager apps = server.getModelService().getCoAppManager();
		apps.findCoAppByName("demoApp").setUrl("http://coapp.example/demo"); // in the registry only, not in the database
		try {
			HttpServlet login = init(new LoginServlet());
			// A request asking from demoApp's host is redirected back to askFrom with the global
			// session id added.
			Http ask = new Http("askGlobalSess", "1", "askFrom", "http://coapp.example/demo/a.jsp").get(login);
			assertTrue(ask.redirect, ask.redirect.startsWith("http://coapp.example/demo/a.jsp?com.calbedor.idm.gSessionId="));
			// The r parameter arrives URL-encoded, and the redirect is the decoded address.
			Http clear = new Http("clearAL", "1", "r", URLEncoder.encode("http://coapp.example/demo/?x=1", "UTF-8")).get(login);
			assertEquals("http://coapp.example/demo/?x=1", clear.redirect);

			for (Http elsewhere : new Http[] { new Http("askGlobalSess", "1", "askFrom", "http://elsewhere.example/a.jsp"),
					new Http("clearAL", "1", "r", URLEncoder.encode("http://elsewhere.example/", "UTF-8")) }) {
				// For another host, the servlet may throw "illegal request!" or return without
				// redirecting. Either is accepted, but no redirect may be recorded.
				try {
					elsewhere.get(login);
				} catch (RuntimeException e) {
					assertEquals("illegal request!", e.getMessage());
				}
				assertNull(elsewhere.redirect);
			}
		} finally {
			// Reloading the registry drops the changed url, so later tests see demoApp as it is
			// stored.
			apps.reload();
		}
	}

	private static String[] serviceLogin(String coSessionId, String password) {
		// Every value is Base64-encoded, including the user name and password, for the
		// method=login service.
		return new String[] { "method", "login", "coAppName", b64("demoApp"), "coSessionId", b64(coSessionId), "surl",
				b64("http://localhost:8081/demo/index.jsp"), "userName", b64("admin"), "password", b64(password) };
	}

	private static String[] login(String coSessionId, String password) {
		// Only the application, co-session and surl are Base64-encoded; the user name and password
		// are sent plain.
		return new String[] { "coAppName", b64("demoApp"), "coSessionId", b64(coSessionId), "surl",
				b64("http://localhost:8081/demo/index.jsp"), "userName", "admin", "password", password };
	}

	private static String b64(String s) {
		return Base64Util.encode(s);
	}

	private static String ssoCookie(Http h) {
		// Searches the cookies the response added and gives null when there is no SSO cookie.
		for (Cookie c : h.added)
			if (IdentityServer.SSO_ID.equals(c.getName()))
				return c.getValue();
		return null;
	}

	private static Map<String, String> query(String qs) throws Exception {
		Map<String, String> m = new HashMap<String, String>();
		// Splits on & and at the first =; values are URL-decoded and keys are kept raw. For
		// example, "a=b%3D&c=d" gives a→"b=" and c→"d".
		for (String kv : qs.split("&"))
			m.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
		return m;
	}

	private static HttpServlet init(HttpServlet s) throws Exception {
		// The servlet is initialised with a proxy config whose context holds the started server.
		s.init((ServletConfig) proxy(ServletConfig.class, null));
		return s;
	}

	/** Config and context stand-ins: the context holds the started server as "idmServer". */
	private static Object proxy(Class<?> c, InvocationHandler h) {
		// The same default handler serves both config and context. getServletContext returns
		// another such proxy, getAttribute("idmServer") gives the server, getServerInfo gives
		// "test", and every other call uses dflt.
		return Proxy.newProxyInstance(SSOEntryPointsTest.class.getClassLoader(), new Class[] { c }, h != null ? h : (p, m, a) -> {
			if ("getServletContext".equals(m.getName()))
				return proxy(ServletContext.class, null);
			if ("getAttribute".equals(m.getName()))
				return "idmServer".equals(a[0]) ? server : null;
			if ("getServerInfo".equals(m.getName()))
				return "test";
			return dflt(m);
		});
	}

	private static Object dflt(Method m) {
		// Answers false for boolean, 0 for int, -1 for long and null for everything else, because
		// null for a primitive result would make the proxy throw.
		Class<?> r = m.getReturnType();
		if (r == boolean.class)
			return Boolean.FALSE;
		return r == int.class ? (Object) 0 : r == long.class ? (Object) (-1L) : null;
	}

	/**
	 * This counter is never reset, so sessions across all tests get ids cs1, cs2 and so on.
	 */
	private static int sessions;

	/** A request, its response and its co-application session, recording redirect, forward, cookies and body. */
	static class Http implements InvocationHandler {
		/**
		 * Insertion order is kept, so getQueryString rebuilds the parameters in the order they
		 * were given.
		 */
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final Map<String, Object> attrs = new HashMap<String, Object>(), sess = new HashMap<String, Object>();
		final List<Cookie> cookies = new ArrayList<Cookie>(), added = new ArrayList<Cookie>();
		final StringWriter body = new StringWriter();
		final PrintWriter out = new PrintWriter(body);
		final String sessionId = "cs" + (++sessions);
		/**
		 * The session proxy shares this handler; invoke tells its calls apart by comparing proxy
		 * identity.
		 */
		HttpSession session = (HttpSession) proxy(HttpSession.class, this);
		String redirect, forward;
		boolean chained;

		Http(String... kv) {
			for (int i = 0; i < kv.length; i += 2)
				params.put(kv[i], kv[i + 1]);
		}

		Http get(HttpServlet s) throws Exception {
			// The same object acts as both request and response.
			s.service((HttpServletRequest) proxy(HttpServletRequest.class, this), (HttpServletResponse) proxy(HttpServletResponse.class, this));
			return this;
		}

		Http filter(GeneralSSOFilter f) throws Exception {
			// The chain proxy only sets chained when it is called.
			f.doFilter((HttpServletRequest) proxy(HttpServletRequest.class, this), (HttpServletResponse) proxy(HttpServletResponse.class, this),
					(FilterChain) proxy(FilterChain.class, (p, m, a) -> chained = true));
			return this;
		}

		String text() {
			// The writer is flushed before the body is read.
			out.flush();
			return body.toString();
		}

		public Object invoke(Object p, Method m, Object[] a) throws Throwable {
			// The session answers its own id and keeps its attributes in sess; request and
			// response calls go to the switch below.
			if (p == session)
				return m.getName().equals("getId") ? sessionId : onSession(m, a);
			switch (m.getName()) {
			case "getParameter": return params.get(a[0]);
			// A present parameter yields a one-element array.
			case "getParameterValues": return params.containsKey(a[0]) ? new String[] { params.get(a[0]) } : null;
			case "getParameterNames": return Collections.enumeration(params.keySet());
			case "getHeaderNames": return Collections.enumeration(Collections.emptyList());
			// The query string is rebuilt without encoding; for example, a=1 and b=2 give
			// "a=1&b=2", and no parameters give null.
			case "getQueryString": {
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String> e : params.entrySet())
					sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
				return sb.length() > 0 ? sb.toString() : null;
			}
			case "getAttribute": return attrs.get(a[0]);
			case "setAttribute": attrs.put((String) a[0], a[1]); return null;
			case "removeAttribute": attrs.remove(a[0]); return null;
			// An empty list gives null rather than an empty array.
			case "getCookies": return cookies.isEmpty() ? null : cookies.toArray(new Cookie[0]);
			case "addCookie": added.add((Cookie) a[0]); return null;
			case "sendRedirect": redirect = (String) a[0]; return null;
			// Any call on the dispatcher, forward or include, records the path that was requested.
			case "getRequestDispatcher": return proxy(RequestDispatcher.class, (x, mm, aa) -> forward = (String) a[0]);
			case "getWriter": return out;
			case "getSession": return session;
			case "getMethod": return "GET";
			case "getContextPath": return "/ids";
			case "getRemoteAddr": return "127.0.0.1";
			case "getServerName": return "localhost";
			case "getServletPath": return "/index.jsp";
			case "getRequestURI": return "/demo/index.jsp";
			case "getRequestURL": return new StringBuffer("http://localhost:8081/demo/index.jsp");
			// The response counts as committed once a redirect or forward has been recorded.
			case "isCommitted": return redirect != null || forward != null;
			default: return dflt(m);
			}
		}

		/**
		 * Session attributes live in sess, apart from the request attributes in attrs.
		 */
		Object onSession(Method m, Object[] a) {
			switch (m.getName()) {
			case "getAttribute": return sess.get(a[0]);
			case "setAttribute": sess.put((String) a[0], a[1]); return null;
			case "removeAttribute": sess.remove(a[0]); return null;
			default: return dflt(m);
			}
		}
	}
}
