/*
 * Runs one server harness for both tests, with the service servlet and the global login servlet
 * mounted, and drives two sign-in flows over HTTP. The first test stores a third-party site row
 * whose authorize, token and user URLs point at a local sign-in site. It shows that signing in
 * there fails until an account mapping binds the site's account to a local user, then checks the
 * session and the stored OAuth info. The second test logs in as admin, has the user authorize a
 * federated client, trades the code for a token, and reads the user with that token.
 */
package com.calbedor.idm.model.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calbedor.idm.WebHarness;
import com.calbedor.idm.admin.service.ServiceServlet;
import com.calbedor.idm.admin.servlet.GlobalLoginServlet;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.OAuthInfo;
import com.calbedor.idm.data.bo.OpenAuthSite;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.JSONUtil;
import standin.signin.SignInSiteStandIn;

/**
 * Sign-in through a third-party site (the IDS-to-IDS handler against the sign-in site stand-in) and the federated
 * OAuth2 server's chain (authorize, decision, token, user), through /service on one started server.
 */
public class OAuthJobsTest {
	private static WebHarness web;
	private static IDSContext ctx;

	@BeforeClass
	public static void start() throws Exception {
		web = new WebHarness();
		ctx = web.server.getModelService();
		web.serve("/service", new ServiceServlet());
		web.serve("/GlobalLoginServlet", new GlobalLoginServlet());
	}

	@AfterClass
	public static void stop() throws Exception {
		web.stop();
	}

	@Test
	public void signInAtTheSiteLogsTheSessionInAsTheBoundUserAndRefusesAnUnboundAccount() throws Exception {
		User user = new User();
		user.setUserName("u2");
		user.setPasswd("Secret-u2");
		user.setActived(true);
		ctx.getUserManager().addUser(user, "EveryOne");
		// The site is given the same key and secret the row below stores; "admin" is the site
		// account that the mapping later binds to u2, and the row's callback sends the browser
		// back to this server's openAuthLogin handler.
		SignInSiteStandIn site = new SignInSiteStandIn("k1", "s1", "admin");
		try {
			OpenAuthSite row = new OpenAuthSite();
			row.setName("ids2");
			row.setAppKey("k1");
			row.setAppSecret("s1");
			row.setAuthorizationURL(site.getUrl() + "/authorize?");
			row.setAccessTokenURL(site.getUrl() + "/token?");
			row.setUserInfoUrl(site.getUrl() + "/user?");
			row.setCallBackUrl(web.url("/service?idsServiceType=openAuthLogin&regFrom=ids2"));
			ctx.getDbAccessor().save(row);

			// Before any mapping exists, the site account is bound to no local user, so the
			// callback answers 500.
			assertEquals(500, signInAtSite().status);
			assertEquals(0, WebHarness.api(ctx, "addAccountMapping", "uid", "admin", "authSite", "ids2", "userName", "u2", "password",
					"Secret-u2", "isBindExistUser", "false").getCode());
			// Taken before the second sign-in, so the token's last-modified time stored by that
			// sign-in can be checked as no earlier.
			long signedIn = System.currentTimeMillis();
			WebHarness.Page back = signInAtSite();
			// After the mapped sign-in, the callback redirects to the admin login page, which now
			// shows u2 as the current user.
			assertTrue(back.location, back.location.endsWith("/ids/admin/login.jsp"));
			assertTrue(web.get("/admin/login.jsp").body.contains("当前登录用户: u2"));
			// The session is the first logged-in one listed for u2; its id, with the site name
			// ids2, keys the stored OAuth info.
			ISSOSession session = (ISSOSession) ctx.getSSOSessionManager().getSessionDatabase().listLoginedSessions("u2").get(0);
			OAuthInfo info = ctx.getOAuthInfoManager().find("ids2", session.getId());
			assertEquals("ids_internal", session.getLoginUserSource());
			assertEquals("admin", info.getOauthUserId());
			assertEquals(OAuthInfo.SESSION_TYPE_LOGINED, info.getSessionType());
			assertEquals(ctx.getOAuthInfoManager().getExpiryTimeAsMillis(OAuthInfo.SESSION_TYPE_LOGINED), info.getTokenExpiryTime());
			assertTrue(info.getTokenLastModifiedTime() >= signedIn);
		} finally {
			site.stop();
		}
	}

	/**
	 * Follows the three hops by hand, because redirects are not followed and each Location must be
	 * read. First, /service redirects to the site's authorize URL. Next, the site redirects to the
	 * callback. Finally, the callback's path after its "/ids" prefix is fetched from this server;
	 * for example, ".../ids/service?x" becomes "/service?x".
	 */
	private WebHarness.Page signInAtSite() throws Exception {
		WebHarness.Page toSite = web.get("/service?idsServiceType=openAuthLogin&regFrom=ids2");
		HttpURLConnection c = (HttpURLConnection) new URL(toSite.location).openConnection();
		c.setInstanceFollowRedirects(false);
		String callback = c.getHeaderField("Location");
		return web.get(callback.substring(callback.indexOf("/ids/") + 4));
	}

	@Test
	public void federatedClientIsAuthorizedByTheUserTakesATokenAndReadsTheUser() throws Exception {
		CoApp client = new CoApp();
		client.setCoAppName("fed");
		client.setCoAppType(CoApp.COAPP_TYPE_FEDERATED_THIRD_CLIENT);
		client.setStatus(CoApp.COAPP_STATUS_AUDITED);
		client.setAppKey("fk");
		client.setAppSecret("fs");
		client.setCallBackURL("http://127.0.0.1:1/cb");
		ctx.getUIService().addCoApp(client);
		web.post("/GlobalLoginServlet", "coAppName", Base64Util.encode("ids"), "surl", Base64Util.encode(web.url("/")), "userName",
				"admin", "password", "ChangeMe-1");

		String service = "/service?idsServiceType=federatedAuth&method=";
		String redirect = client.getCallBackURL();
		String page = web.get(service + "authorize&client_id=fk&response_type=code&redirect_uri=" + redirect).body;
		// The allow link is cut out of the consent page from just past '<a href="/ids' (13
		// characters, so the path keeps its leading '/') up to the closing of the grant anchor.
		// The escaped ampersands are then undone so the link can be requested.
		String allow = page.substring(page.indexOf("<a href=\"/ids") + 13, page.indexOf("\">授权</a>")).replace("&amp;", "&");
		String withCode = web.get(allow).location;
		assertTrue(withCode, withCode.startsWith(redirect + "?code="));
		// The code is taken as everything after "code=" in the redirect, then posted with the
		// client's key, secret and the same redirect URI.
		String code = withCode.substring(withCode.indexOf("code=") + 5);
		String token = web.post(service + "accessToken", "client_id", "fk", "client_secret", "fs", "code", code, "redirect_uri", redirect).body;
		String accessToken = JSONUtil.getValue(token, "access_token");
		String user = web.post(service + "getUser", "client_id", "fk", "client_secret", "fs", "access_token", accessToken).body;
		assertEquals("admin", JSONUtil.getValue(user, "userName"));
	}
}
