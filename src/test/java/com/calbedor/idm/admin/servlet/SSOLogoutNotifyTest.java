/*
 * Runs the logout notice path end to end against real HTTP listeners. The first test uses a JDK
 * HttpServer on loopback as two co-applications and logs admin in through the verify code and the
 * global login. It then co-logs in the second app and checks that a logout through gService4CoApp
 * sends exactly one notice, to the app that listens. The second test serves the demo web root in a
 * second WebHarness as a token co-application. It checks that the login and logout pushes change
 * the user its index page shows.
 */
package com.calbedor.idm.admin.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.NameValuePair;
import org.junit.Test;

import com.calbedor.idm.WebHarness;
import com.calbedor.idm.admin.service.ServiceServlet;
import com.calbedor.idm.common.verifycode.servlet.VerifyCodeServlet;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.module.analysis.SubAnalysisResult;
import com.calbedor.idm.http.IDSWrapper;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.status.impl.CoAppNotifyURLProcessor;
import com.calbedor.idm.util.Base64Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A user with a verify-code image fetched logs in to "pushApp" with the right code, co-logs in to "quietApp" (which ignores
 * logout notices), is found logged in through httpssoservice, and logs out through gService4CoApp: the notify URL of pushApp
 * (a listener on loopback) receives the logout for its co-session, quietApp's receives nothing.
 */
public class SSOLogoutNotifyTest {

	@Test
	public void logoutReachesTheCoApplicationsThatListen() throws Exception {
		final List<String> notices = new ArrayList<String>();
		// Port 0 lets the system pick a free port, and the listener's actual port is read back
		// below to build each app's root URL.
		HttpServer coApps = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		coApps.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				// Each notice is recorded as path, command header and Cookie header, for example
				// /push logout JSESSIONID=c1.
				notices.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("trs-ids-cmd") + " "
						+ ex.getRequestHeaders().getFirst("Cookie"));
				try {
					// -1 means a response with no body; an exception is ignored so the exchange is
					// still closed.
					ex.sendResponseHeaders(200, -1);
				} catch (Exception e) {
				}
				ex.close();
			}
		});
		coApps.start();
		WebHarness web = new WebHarness();
		try {
			IDSContext ctx = web.server.getModelService();
			String root = "http://127.0.0.1:" + coApps.getAddress().getPort();
			addCoApp(ctx, "pushApp", root + "/push", false);
			// quietApp is set to ignore logout notices, so it must receive none.
			addCoApp(ctx, "quietApp", root + "/quiet", true);
			web.serve("/GlobalLoginServlet", new GlobalLoginServlet()).serve("/gService4CoApp", new GlobalService4CoApp())
					.serve("/LoginServlet", new LoginServlet()).serve("/VerifyCodeServlet", new VerifyCodeServlet())
					.serve("/service", new ServiceServlet());

			// Fetching the image creates a guest SSO session that holds the code; both are read
			// back from the session manager, which assumes this is the only guest session.
			WebHarness.Page image = web.get("/VerifyCodeServlet");
			assertEquals(image.toString(), 200, image.status);
			String ssoId = ctx.getSSOSessionManager().getSessionDatabase().findAllGuestSessions()[0].getId();
			String code = ctx.getSSOSessionManager().getVerifyCode(ssoId);
			// Every parameter except user name, password and code is Base64-encoded; a correct
			// login redirects to surl under pushApp's root.
			WebHarness.Page login = web.post("/GlobalLoginServlet", "coAppName", b64("pushApp"), "coSessionId", b64("c1"), "surl",
					b64(root + "/push/index.jsp"), "userName", "admin", "password", "ChangeMe-1", "verifycode", code);
			assertTrue(login.toString(), login.location.startsWith(root + "/push/index.jsp"));
			// The same client now carries the SSO cookie, so it co-logs in to quietApp without a
			// password and is redirected to its surl.
			assertTrue(web.get("/LoginServlet?coAppName=" + b64("quietApp") + "&coSessionId=" + b64("c2") + "&surl="
					+ b64(root + "/quiet/a.jsp")).location.startsWith(root + "/quiet/a.jsp"));

			// The status service must list admin as logged in, in the form admin:true.
			String status = web.get("/service?idsServiceType=httpssoservice&serviceName=qLoginStatus&coAppName=pushApp&userNames=admin").body;
			assertTrue(status, status.contains("admin:true"));

			// A logout through quietApp ends the SSO session; only pushApp is notified, with its
			// co-session c1 sent as the JSESSIONID cookie.
			web.get("/gService4CoApp?method=logout&coAppName=" + b64("quietApp") + "&coSessionId=" + b64("c2") + "&surl=" + b64(root));
			assertFalse(ctx.getSSOSessionManager().isLoginedSession(ssoId));
			assertEquals(1, notices.size());
			assertTrue(notices.get(0), notices.get(0).startsWith("/push logout ") && notices.get(0).endsWith("JSESSIONID=c1"));
		} finally {
			// The finally stops both servers even when an assertion fails, which frees their
			// ports.
			web.stop();
			coApps.stop(0);
		}
	}

	/** An SSOAPI co-application (the demo's pages with the SP kit): its notify pages pass the diagnosis; a login push logs its visitor in, the logout push out. */
	@Test
	public void logoutReachesTheNotifyPageOfTheServiceProviderKit() throws Exception {
		WebHarness web = new WebHarness();
		// The second harness serves the demo web root under /demo with no server of its own; its
		// URL becomes the co-application's base URL.
		WebHarness visitor = new WebHarness("/demo", "003_filter/src/main/webapp");
		try {
			IDSContext ctx = web.server.getModelService();
			CoApp app = new CoApp();
			app.setCoAppName("demoApp");
			app.setAllowIPs("*");
			app.setCoAppType(CoApp.COAPP_TYPE_TOKEN);
			app.setBaseUrl(visitor.url(""));
			ctx.getUIService().addCoApp(app);
			SubAnalysisResult diagnosis = new CoAppNotifyURLProcessor(ctx.getCoAppStatusManager()).process(app);
			// The notify URL diagnosis of the token co-application must return 4000; the unit list
			// is printed if it does not.
			assertEquals(diagnosis.getAnalysisUnitList().toString(), 4000, diagnosis.getResponseCode());
			assertTrue(visitor.get("/index.jsp").body.contains("User: null"));
			// The first page visit gives the demo its session, and that JSESSIONID serves as the
			// co-session id.
			String coSessionId = visitor.cookie("JSESSIONID");
			String ssoId = ctx.generateSessionId();
			// Creates the SSO session directly, logs admin in on it and binds it to demoApp's
			// co-session, without going through the login pages.
			ctx.getSSOSessionManager().createNew(ssoId, "127.0.0.1");
			assertTrue(ctx.getLoginController().login(new SimpleAuthnRequest("admin", "ChangeMe-1", null, "ids", "127.0.0.1"), ssoId, null));
			assertTrue(ctx.getSSOSessionManager().coLogin("demoApp", coSessionId, ssoId));

			// The login push to the token notify URL carries the session flag, the co-session and
			// the SSO id; after it, the demo page must show admin.
			IDSWrapper.postNotifyAppLogin(app.getTokenNotifyLoginUrl(), app.getSessionFlag(), coSessionId, ssoId, "127.0.0.1",
					new NameValuePair[] { new NameValuePair("userName", "admin") });
			assertTrue(visitor.get("/index.jsp").body.contains("User: admin"));
			// Logging the SSO session out must reach the demo, whose page then shows null again.
			ctx.getSSOSessionManager().logout(ssoId);
			assertTrue(visitor.get("/index.jsp").body.contains("User: null"));
		} finally {
			visitor.stop();
			web.stop();
		}
	}

	/**
	 * Registers a co-application that accepts any IP, with a root URL and the plain message type;
	 * the flag decides whether it receives logout notices.
	 */
	private static void addCoApp(IDSContext ctx, String name, String rootUrl, boolean ignoreLogoutNotify) throws Exception {
		CoApp app = new CoApp();
		app.setCoAppName(name);
		app.setAllowIPs("*");
		app.setRootUrl(rootUrl);
		app.setMessageType(CoApp.MESSAGE_TYPE_PLAIN);
		app.setIgnoreLogoutNotify(ignoreLogoutNotify);
		ctx.getUIService().addCoApp(app);
	}

	private static String b64(String s) {
		return Base64Util.encode(s);
	}
}
