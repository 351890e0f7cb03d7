/*
 * Runs one server harness with three endpoints. /remoteapi looks up an old remote API service by
 * the method parameter and writes its XML reply, /api builds a v5 HTTP adaptor for each request,
 * and /service is the service servlet. A group grpA is added once at class start, and tests add
 * users and a subgroup to it, so they share database state. Each test drives a user or group job
 * through these endpoints, or through the v5 API by name, and checks the stored user, group or
 * records.
 */
package com.calbedor.idm.model.service.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.WebHarness;
import com.calbedor.idm.admin.service.ServiceServlet;
import com.calbedor.idm.api.v5.HTTPAPIAdaptorHandler;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.AttributeChangeLog;
import com.calbedor.idm.data.bo.Confirm;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.MigrateJob;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.security.EncryptUtil;
import com.calbedor.idm.security.encrypt.ReversibleEncryptUtil;
import com.calbedor.idm.util.Base64Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * User jobs on a fresh database, through the v5 API (by name, and a form POST to its HTTP handler) and the old remote
 * API actions by name (served behind the licence gate): register, add by admin into a named group, edit, paged query,
 * password reset, register with a verify code; the old remote API's group add.
 */
public class UserJobsTest {
	private static WebHarness web;
	private static IDSContext ctx;

	@BeforeClass
	public static void start() throws Exception {
		web = new WebHarness();
		ctx = web.server.getModelService();
		// the old remote API action named by "method", as RemoteAPIServiceHanlder hands it on past its licence check
		web.serve("/remoteapi", new HttpServlet() {
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.setContentType("text/xml;charset=UTF-8");
				try {
					// Any exception from the lookup or the service is rethrown as an IOException,
					// so the request fails instead of writing a reply.
					resp.getWriter().write(ctx.getApiServiceMgr().getService(req.getParameter("method")).doService(req));
				} catch (Exception e) {
					throw new IOException(e);
				}
			}
		});
		// the v5 API as the service servlet's handler hands it on past its licence check
		web.serve("/api", new HttpServlet() {
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
				// A new adaptor is built on the shared context for every request.
				new HTTPAPIAdaptorHandler(ctx).service(req, resp);
			}
		});
		// the service servlet with its handlers (the user export among them)
		web.serve("/service", new ServiceServlet());
		Group group = new Group();
		group.setGroupName("grpA");
		ctx.getServiceContext().getGroupService().addGroup(group);
	}

	@AfterClass
	public static void stop() throws Exception {
		web.stop();
	}

	/**
	 * Builds the GET query from name-value pairs taken two at a time, always with appName=ids
	 * first. Values are URL-encoded but names are not, and an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String remote(String... kv) throws Exception {
		StringBuilder query = new StringBuilder("/remoteapi?appName=ids");
		for (int i = 0; i < kv.length; i += 2)
			query.append('&').append(kv[i]).append('=').append(java.net.URLEncoder.encode(kv[i + 1], "UTF-8"));
		return web.get(query.toString()).body;
	}

	private static String b64(String value) {
		return Base64Util.encode(value);
	}

	private static User user(String name) throws Exception {
		return ctx.getUserManager().findByName(name);
	}

	@Test
	public void registerKeepsAttributesAndRunsTheirValidators() throws Exception {
		// values other than the reserved names go Base64-encoded
		String registered = web.post("/api", "method", "userRegister", "appName", "ids", "type", "json", "userName",
				b64("reg1"), "password", b64("Secret-12"), "email", b64("reg1@localhost.org"), "nickName", b64("Reg")).body;
		// The reply is only checked for the text 1009; the stored email and nickname show that the
		// attributes were kept.
		assertTrue(registered, registered.contains("1009"));
		assertEquals("reg1@localhost.org", user("reg1").getEmail());
		assertEquals("Reg", user("reg1").getNickName());

		// Called by name, the values go plain; a malformed email is refused with -6 and the
		// invalid-email message.
		IAPIResponse invalid = WebHarness.api(ctx, "userRegister", "userName", "reg2", "password", "Secret-12", "email", "not-an-email");
		assertEquals(-6, invalid.getCode());
		assertTrue(invalid.getDescription(), invalid.getDescription().contains("邮箱格式不合法"));
		IAPIResponse taken = WebHarness.api(ctx, "userRegister", "userName", "reg3", "password", "Secret-12", "nickName", "Reg");
		// reg3 asks for the nickname reg1 registered above, so this check depends on that earlier
		// call in the same test.
		assertTrue(taken.getDescription(), taken.getDescription().contains("[Reg]已被占用"));
		// Neither refused registration may leave a user behind.
		assertNull(user("reg2"));
		assertNull(user("reg3"));
	}

	@Test
	public void addByAdminIntoNamedGroupEditAndPagedQuery() throws Exception {
		assertEquals(0, WebHarness.api(ctx, "addUserByAdmin", "userName", "adm1", "password", "Secret-12", "groupId", "grpA").getCode());
		// The same add through the old remote API, whose XML reply carries a code element.
		assertTrue(remote("method", "userManageService", "manageServiceTag", "managerAddUser", "userName", "adm2",
				"password", "Secret-12", "groupId", "grpA").contains("<code>0</code>"));
		// An unknown group id is refused with a not-exists message, so adm3 never joins grpA.
		assertTrue(remote("method", "userManageService", "manageServiceTag", "managerAddUser", "userName", "adm3",
				"password", "Secret-12", "groupId", "noSuchGroup").contains("不存在"));

		String edited = remote("method", "userEdit", "userName", "adm1", "password", "Secret-12", "trueName", "Ann");
		assertTrue(edited, edited.contains("<code>0</code>"));
		assertEquals("Ann", user("adm1").getTrueName());

		IAPIResponse paged = WebHarness.api(ctx, "qPagedUsers", "groupName", "grpA");
		assertEquals(paged.getDescription(), 0, paged.getCode());
		// Only adm1 and adm2 joined grpA, since adm3 was refused, so the total is two.
		assertEquals(2, ((Number) paged.getProperties().get("total")).intValue());
		// a list of names is searched with the filters too
		IAPIResponse byNames = WebHarness.api(ctx, "qPagedUsersByFilter", "qUserNames", "adm1;adm2", "searchFilters", "trueName:=:Ann");
		assertEquals(byNames.getDescription(), 0, byNames.getCode());
		List<?> users = (List<?>) byNames.getProperties().get("users");
		assertEquals(1, users.size());
		assertEquals("adm1", ((User) users.get(0)).getUserName());
	}

	/** A remote edit records the audited attribute's change with the value it had before the edit. */
	@Test
	public void remoteEditRecordsTheValueBeforeTheEdit() throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("fieldName", "trueName");
		// Marks trueName as audited directly in the database before the user is added, so the
		// remote edit below is logged.
		ctx.getDbAccessor().execute(CustomField.class, "update CustomField set needAudit = true where fieldName = :fieldName", params);
		assertEquals(0, WebHarness.api(ctx, "addUserByAdmin", "userName", "log1", "password", "Secret-12", "trueName", "Bob").getCode());
		assertTrue(remote("method", "userEdit", "userName", "log1", "password", "Secret-12", "trueName", "Rob").contains("<code>0</code>"));
		// The log row is found by the user name as the changed object's key; a missing row means
		// no change was recorded.
		AttributeChangeLog log = ctx.getDbAccessor().findObj(AttributeChangeLog.class, "changedObjectKey", "log1");
		assertNotNull("no change recorded", log);
		assertEquals("trueName: Bob -> Rob", log.getAttrName() + ": " + log.getBeforeUpdateValue() + " -> " + log.getAfterUpdateValue());
	}

	/** The user export runs only as the user logged in to the session: exp1, logged in, cannot export as admin. */
	@Test
	public void exportAsAnotherUserThanTheLoggedInOneIsRefused() throws Exception {
		// Registers exp1 and logs in through the login page, so the harness's cookie carries
		// exp1's SSO session.
		WebHarness.api(ctx, "userRegister", "userName", "exp1", "password", "Secret-12");
		web.post("/admin/do_login.jsp", "userName", "exp1", "password", "Secret-12");
		assertEquals("exp1", ctx.getSSOSessionManager().getSession(web.cookie(IdentityServer.SSO_ID)).getLoginUserName());
		// The export names admin as the login user while the session belongs to exp1; the page
		// answers the illegal-operation message and no migrate job for admin is stored.
		String page = web.post("/service", "idsServiceType", "userExport", "loginUserName", "admin", "fileType", "xls").body;
		assertTrue(page, page.contains("非法操作"));
		assertNull(ctx.getDbAccessor().findObj(MigrateJob.class, "operatorName", "admin"));
	}

	@Test
	public void remoteGroupAddAssignsTheGroupId() throws Exception {
		String added = remote("method", "groupManageService", "manageServiceTag", "managerAddGroup", "groupDisplayName",
				"销售部", "parentGroupId", "grpA");
		// The reply's desc element carries the new group's name, which is looked up to check its
		// parent; (?s) lets "." span line breaks in the XML.
		String id = added.replaceAll("(?s).*<desc>(.*)</desc>.*", "$1");
		assertTrue(added, added.contains("<code>0</code>"));
		assertEquals("grpA", ctx.getGroupManager().findGroupByName(id).getParentId());
		// grpA now has a child group, so deleting it is refused with the has-subgroups message.
		assertTrue(remote("method", "groupDelete", "groupName", "grpA").contains("下有子组织"));
	}

	@Test
	public void passwordResetTakesEffectAndKeepsTheReversiblePassword() throws Exception {
		WebHarness.api(ctx, "userRegister", "userName", "pwd1", "password", "Secret-12");
		String reset = remote("method", "pwdReset", "userName", "pwd1", "oldPassword", "Secret-12", "newPassword",
				"Better-34", "ensurePassword", "Better-34");
		assertTrue(reset, reset.contains("<code>0</code>"));
		User user = user("pwd1");
		// The stored hash must equal the new password encrypted with the user's own salt, and the
		// reversible copy must decrypt to the new password.
		assertEquals(EncryptUtil.encrypt("Better-34", user.getSalt()), user.getEncryptPasswd());
		assertEquals("Better-34", ReversibleEncryptUtil.decrypt(user.getReversiblePasswd()));

		// resetUserPwd sets the password without the old one, and the hash must again match the
		// new password with the same salt.
		assertTrue(remote("method", "resetUserPwd", "userName", "pwd1", "newPwd", "Third-56", "ensurePwd", "Third-56")
				.contains("<code>0</code>"));
		user = user("pwd1");
		assertEquals(EncryptUtil.encrypt("Third-56", user.getSalt()), user.getEncryptPasswd());
	}

	@Test
	public void registerWithVerifyCode() throws Exception {
		// the administrator has the e-mail confirmed by a code sent by mail
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("fieldName", "email");
		// Sets the email field, directly in the database, to be confirmed by an emailed code and
		// to need activation.
		ctx.getDbAccessor().execute(CustomField.class,
				"update CustomField set sendType = 'email', needActivate = true where fieldName = :fieldName", params);
		assertEquals(0, WebHarness.api(ctx, "sendVerifyCode", "attributeName", "email", "attributeValue", "vc@localhost.org").getCode());
		// The sent code is read back from the Confirm row stored for the address.
		String code = ((Confirm) ctx.getDbAccessor().findObj(Confirm.class, "attrValue", "vc@localhost.org")).getCode();

		IAPIResponse wrong = WebHarness.api(ctx, "userRegisterWithVerifyCode", "attributeName", "email", "attributeValue",
				"vc@localhost.org", "activationCode", "000000", "confirmType", "999", "userName", "vc1", "password",
				"Secret-12", "email", "vc@localhost.org");
		// A wrong code must not give 1009; only the stored code does, in the call below.
		assertFalse(wrong.getCode() == 1009);
		assertEquals(1009, WebHarness.api(ctx, "userRegisterWithVerifyCode", "attributeName", "email", "attributeValue",
				"vc@localhost.org", "activationCode", code, "confirmType", "999", "userName", "vc1", "password",
				"Secret-12", "email", "vc@localhost.org").getCode());
		// After success the user is active, email is listed as its confirmed attribute, and the
		// Confirm row for the address is gone.
		assertTrue(user("vc1").isActivateStatus());
		assertEquals("email", user("vc1").getConfirmedAttrs());
		assertNull(ctx.getDbAccessor().findObj(Confirm.class, "attrValue", "vc@localhost.org"));
	}
}
