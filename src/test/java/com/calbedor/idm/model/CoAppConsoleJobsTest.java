/*
 * Runs console jobs on one WebHarness server started per class, with user "u1" added to EveryOne.
 * Most calls go through WebHarness.api, whose response carries a code, a description and named
 * properties. Co-application registration instead goes through a servlet mounted on the harness
 * and driven by an HTTP POST. Users, groups, co-applications, domains and log records made by one
 * test stay for the others, so each test uses names of its own.
 */
package com.calbedor.idm.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calbedor.idm.WebHarness;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.Domain;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.LogRecord;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserRestrictionPolicy;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.permission.IPermissionServer;
import com.calbedor.idm.view.impl.DoApplyCoAppController;

/**
 * Console jobs on one started server with an ordinary user "u1": the console permission the admin filter asks for,
 * the co-applications a user may manage, registering a co-application with and without a domain, the audit log
 * over a date range.
 */
public class CoAppConsoleJobsTest {
	private static WebHarness web;
	private static IDSContext ctx;

	@BeforeClass
	public static void start() throws Exception {
		web = new WebHarness();
		ctx = web.server.getModelService();
		User user = new User();
		user.setUserName("u1");
		user.setPasswd("Secret-u1");
		// u1 is used by several tests as the ordinary, non-admin user.
		ctx.getUserManager().addUser(user, "EveryOne");
	}

	@AfterClass
	public static void stop() throws Exception {
		web.stop();
	}

	/** The check IDSSelfFilter makes for a logged-in user's request: servlet path and groupName. */
	@Test
	public void ordinaryPagesOpenToLoggedInUsersConsolePagesToTheAdministratorAndTheGroupsAdministrator() throws Exception {
		IPermissionServer permissionServer = ctx.getPermissionServer();
		// The third argument is a group name; it is empty for pages not tied to a group.
		assertTrue(permissionServer.havePermission("u1", "/LoginServlet", ""));
		assertFalse(permissionServer.havePermission("u1", "/admin/sys/main.jsp", ""));
		assertTrue(permissionServer.havePermission("admin", "/admin/sys/main.jsp", ""));
		Group group = new Group();
		group.setGroupName("g1");
		// u1 becomes administrator of g1 only, so the group page passes for g1 but fails for
		// EveryOne.
		group.setGroupAdminName("u1");
		ctx.getGroupManager().add(group);
		assertTrue(permissionServer.havePermission("u1", "/admin/group/listUserForGroup.jsp", "g1"));
		assertFalse(permissionServer.havePermission("u1", "/admin/group/listUserForGroup.jsp", "EveryOne"));
	}

	@Test
	public void listManageableCoAppsListsTheAssignedCoApps() throws Exception {
		for (String name : new String[] { "m1", "m2", "m3" }) {
			CoApp coApp = new CoApp();
			coApp.setCoAppName(name);
			ctx.getUIService().addCoApp(coApp);
		}
		// The admin assigns m1 and m3 but not m2; the listing must return exactly those two, in
		// that order.
		assertEquals(0, WebHarness.api(ctx, "assignManageableCoApps", "loginUserName", "admin", "isAuth", "N", "userName", "u1", "toAddCoApps", "m1,m3").getCode());
		IAPIResponse listed = WebHarness.api(ctx, "listManageableCoApps", "userName", "u1", "isAuth", "N");
		assertEquals(listed.getDescription(), 0, listed.getCode());
		List<?> coApps = (List<?>) listed.getProperties().get("coApps");
		assertEquals(2, coApps.size());
		assertEquals("m1", ((CoApp) coApps.get(0)).getCoAppName());
		assertEquals("m3", ((CoApp) coApps.get(1)).getCoAppName());
	}

	@Test
	public void assignAppsForUsersWithAnUnknownNameLeavesTheUsersAccessAsItWas() throws Exception {
		assertEquals(0, WebHarness.api(ctx, "appAdd", "coAppName", "a1").getCode());
		assertEquals(0, WebHarness.api(ctx, "appAdd", "coAppName", "a2").getCode());
		assertEquals(0, WebHarness.api(ctx, "assignAppsForUsers", "userNames", "u1", "coAppNames", "a1").getCode());
		// The list holds an existing app a2 and an unknown name, and the call answers -14.
		// Afterwards u1 still reaches only a1, so a2 was not granted either.
		assertEquals(-14, WebHarness.api(ctx, "assignAppsForUsers", "userNames", "u1", "coAppNames", "a2,noSuchApp").getCode());
		List<?> coApps = ctx.getAccessCtrl().getUserAccessedCoApps("u1", "ids_internal", true);
		assertEquals(1, coApps.size());
		assertEquals("a1", ((CoApp) coApps.get(0)).getCoAppName());
	}

	@Test
	public void qUserApplicationsWithTheFlagGivesEachApplicationItsOwnLoginDates() throws Exception {
		User user = new User();
		user.setUserName("u3");
		user.setPasswd("Secret-u3");
		ctx.getUserManager().addUser(user, "EveryOne");
		for (String name : new String[] { "d1app", "d2app" }) {
			CoApp coApp = new CoApp();
			coApp.setCoAppName(name);
			coApp.setCoAppDesc("flagged " + name);
			ctx.getUIService().addCoApp(coApp);
			UserRestrictionPolicy policy = new UserRestrictionPolicy();
			// Each app gets an ALLOWUSERLOGININDATE policy for u3: d1app from 1000 to 2000, d2app
			// from 3000 to 4000.
			policy.setOperatorType("ALLOWUSERLOGININDATE");
			policy.setOperatorName("u3");
			policy.setCoAppId(ctx.getUIService().findCoAppByName(name).getCoAppId());
			policy.setAuthBeginTime(name.equals("d1app") ? 1000L : 3000L);
			policy.setAuthEndTime(name.equals("d1app") ? 2000L : 4000L);
			ctx.getServiceContext().getUserRestrictionPolicyService().addPolicy(policy);
		}
		assertEquals(0, WebHarness.api(ctx, "assignAppsForUsers", "userNames", "u3", "coAppNames", "d1app,d2app").getCode());
		// Both apps' descriptions begin with "flagged", the coAppFlag passed here.
		IAPIResponse listed = WebHarness.api(ctx, "qUserApplications", "userName", "u3", "sourceName", "ids_internal", "coAppFlag", "flagged");
		assertEquals(listed.getDescription(), 0, listed.getCode());
		List<?> coApps = (List<?>) listed.getProperties().get("coApps");
		assertEquals(2, coApps.size());
		for (Object o : coApps) {
			CoApp coApp = (CoApp) o;
			// Each app must carry only its own range as "begin-end;", for example "1000-2000;" for
			// d1app, not both ranges.
			assertEquals(coApp.getCoAppName(), coApp.getCoAppName().equals("d1app") ? "1000-2000;" : "3000-4000;", coApp.getUserIndates());
		}
	}

	@Test
	public void appAddRefusesANameAlreadyTaken() throws Exception {
		assertEquals(0, WebHarness.api(ctx, "appAdd", "coAppName", "app2").getCode());
		IAPIResponse again = WebHarness.api(ctx, "appAdd", "coAppName", "app2");
		// The second add with the same name is refused in the description, and exactly one row
		// with that name is stored.
		assertTrue(again.getDescription(), again.getDescription().contains("已被占用"));
		assertEquals(1, ctx.getDbAccessor().findObjs(CoApp.class, "coAppName", "app2", false, 0, 10).size());
	}

	@Test
	public void appliedCoAppWithoutDomainIsSavedAndOneInADomainRefusesOutsiders() throws Exception {
		// Mounts the recording servlet so that the POSTs below run the registration controller.
		ApplyCoAppServlet apply = new ApplyCoAppServlet();
		web.serve("/applyCoApp", apply);
		assertEquals(200, web.post("/applyCoApp", "coAppName", "noDomainApp", "allowIPs", "*").status);
		// No request dispatcher was asked for during this request.
		assertNull(apply.forward);
		assertEquals("noDomainApp", ctx.getUIService().findCoAppByName("noDomainApp").getCoAppName());

		Domain domain = new Domain();
		domain.setName("d1");
		// The domain is saved with no members, so u1 is outside it.
		ctx.getDbAccessor().save(domain);
		assertEquals(200, web.post("/applyCoApp", "coAppName", "domainApp", "allowIPs", "*", "domainName", "d1").status);
		assertNull(apply.forward);
		try {
			// canAccess must throw IdMException for u1 on the domain's app; reaching fail means
			// the user was let in.
			ctx.getServiceContext().getDomainService().canAccess(ctx.getUserManager().findByName("u1"),
					ctx.getCoAppManager().findCoAppByName("domainApp"));
			fail("a user outside the domain was let in");
		} catch (IdMException refused) {
		}
	}

	@Test
	public void totalLogsAndFindLogsAgreeOverADateRange() throws Exception {
		long now = System.currentTimeMillis();
		// Records are stamped two hours ago, one second ago and now. The range runs from one hour
		// ago to one second ahead, so two of them fall inside.
		for (long time : new long[] { now - 7200000L, now - 1000L, now }) {
			LogRecord record = new LogRecord(time);
			record.setMsg("range");
			ctx.getDbAccessor().save(record);
		}
		Date begin = new Date(now - 3600000L), end = new Date(now + 1000L);
		assertEquals(2, ctx.getUIService().totalLogs(begin, end, (byte) 0, null, "range", null, -2, null, null));
		// findLogs with the same filters must return as many records as totalLogs counted.
		assertEquals(2, ctx.getUIService().findLogs(begin, end, (byte) 0, null, "range", null, -2, null, null, 0, -1).size());
	}

	/** Runs the co-application registration controller as its page does and notes the page it forwards to. */
	static class ApplyCoAppServlet extends HttpServlet {
		/**
		 * The path of the last getRequestDispatcher call in the current request, or null if none
		 * was made; it is reset at the start of each request.
		 */
		String forward;

		protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			forward = null;
			// The wrapper records each dispatcher path and then delegates, so the controller's
			// forward still works.
			HttpServletRequest noted = new HttpServletRequestWrapper(request) {
				public RequestDispatcher getRequestDispatcher(String path) {
					forward = path;
					return super.getRequestDispatcher(path);
				}
			};
			// Marks the request as made by the logged-in admin, as the controller's page would.
			noted.setAttribute("loginUserName", "admin");
			try {
				new DoApplyCoAppController().handleRequest(noted, response, web.server);
			} catch (Exception e) {
				// Wraps any failure so that it fits the servlet's signature and reaches the
				// harness as a failed request.
				throw new ServletException(e);
			}
		}
	}
}
