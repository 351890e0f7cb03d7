/*
 * Posts form fields to console do_ pages through a WebHarness logged in as admin. It then checks
 * both the returned HTML and the stored state, read through the IDSContext of the same server. All
 * tests share one server and session and create named objects, so each uses names that no other
 * test reuses. The notification test chains four steps. A local gateway queues the request bodies
 * it receives. A sender pointing at the gateway is added. A template links the audit-pass event to
 * that sender. Passing the admin's developer application must then deliver the rendered message to
 * the gateway.
 */
package com.calbedor.idm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calbedor.idm.WebHarness;
import com.calbedor.idm.WebHarness.Page;
import com.calbedor.idm.data.bo.AuditItem;
import com.calbedor.idm.data.bo.Template;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.audit.AuditItemConst;
import com.calbedor.idm.model.notification.NotifyConst;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The view controllers through their do_ pages, logged in to the console as admin: each with good input and one harmless
 * mistake, the mistake landing on the page the controller forwards to. The developer application passed in the audit
 * fires its event, which a template sends through the sender added on its page to a gateway on this machine.
 */
public class ConsoleViewPagesTest {
	private static WebHarness web;
	private static IDSContext ctx;

	@BeforeClass
	public static void start() throws Exception {
		web = new WebHarness();
		ctx = web.server.getModelService();
		assertEquals(302, web.post("/admin/do_login.jsp", "userName", "admin", "password", "ChangeMe-1").status);
	}

	@AfterClass
	public static void stop() throws Exception {
		web.stop();
	}

	@Test
	public void coAppAppliedThenTheSameNameAgainGoesBackToTheForm() throws Exception {
		// Registration records the logged-in user as the applicant, checked on the next line.
		Page applied = web.post("/admin/coapp/do_addCoApp.jsp", "coAppName", "pageApp", "coAppUrl", "http://localhost:8081/demo", "allowIPs", "*");
		assertTrue(applied.toString(), applied.body.contains("pageApp 已注册"));
		assertEquals("admin", ctx.getUIService().findCoAppByName("pageApp").getApplicant());
		// The repeat omits coAppUrl; the name clash is reported, and the add form comes back,
		// recognised by its form action.
		Page again = web.post("/admin/coapp/do_addCoApp.jsp", "coAppName", "pageApp", "allowIPs", "*");
		assertTrue(again.toString(), again.body.contains("应用名称已被占用") && again.body.contains("action=\"do_addCoApp.jsp\""));
	}

	@Test
	public void senderAddedThenTheSameNameAgainGoesBackToTheForm() throws Exception {
		Page added = addSender("sms0", "http://localhost:1/sms");
		assertTrue(added.toString(), added.body.contains("sms0 已创建"));
		// No sender type is posted, yet the stored sender's type must read "mobile".
		assertEquals("mobile", ctx.getNotificationServer().getSenderManager().findSender("sms0").getSenderType());
		Page again = addSender("sms0", "http://localhost:1/sms");
		assertTrue(again.toString(), again.body.contains("英文名称已存在") && again.body.contains("action=\"do_addSender.jsp\""));
	}

	@Test
	public void developerApplicationRejectedWithoutReasonThenPassedNotifiesThroughTheTemplatesSender() throws Exception {
		// The gateway's handler thread adds and the test thread waits on poll, so a blocking queue
		// carries the message between them.
		final BlockingQueue<String> sent = new LinkedBlockingQueue<String>();
		HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gateway.createContext("/sms", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					// Keeps the whole request body, then answers 200 with a "<Code>0</Code>" body.
					sent.add(read(exchange.getRequestBody()));
					byte[] answer = "<Code>0</Code>".getBytes("UTF-8");
					exchange.sendResponseHeaders(200, answer.length);
					OutputStream out = exchange.getResponseBody();
					out.write(answer);
					out.close();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		gateway.start();
		try {
			// The port is read from the started gateway, so sms1 sends to this listener.
			assertTrue(addSender("sms1", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/sms").body.contains("sms1 已创建"));
			Template template = new Template();
			template.setName("developerPassed");
			template.setEventName("apply3ThpartyUserPassAudit");
			template.setSenderName("sms1");
			template.setReceiverType(NotifyConst.TEMPLATE_RECEIVER_SCOPE_SPECIFIC);
			template.setReceivers("13800000000");
			template.setNoticeTitle("developer");
			template.setTemplateContent("developer ${USERNAME} passed");
			// Saved straight to the database. The specific receiver scope sends to the one fixed
			// number. ${USERNAME} must become "admin" in the message checked at the end.
			ctx.getDbAccessor().save(template);

			// An empty reason is refused, and the application form comes back.
			Page noReason = web.post("/admin/userhome/do_applyCoAppDeveloper.jsp", "applyReason", "");
			assertTrue(noReason.toString(), noReason.body.contains("action=\"do_applyCoAppDeveloper.jsp\""));
			Page applied = web.post("/admin/userhome/do_applyCoAppDeveloper.jsp", "applyReason", "开发应用");
			assertTrue(applied.toString(), applied.body.contains("开发者申请已提交"));
			// The pending item of the third-party-user audit type for admin; its id drives both
			// the reject and the pass posts.
			AuditItem item = ctx.getServiceContext().getAuditService().findAuditItem("admin",
					AuditItemConst.AuditType.AUDIT_OPERATION_3THPARTY_USER.getName(), AuditItemConst.AuditStatus.AUDIT_STATUS_AWAIT.getValue());
			String id = String.valueOf(item.getId());

			// Rejecting with an empty reason lands back on the pending-items page, which still
			// shows the application's reason.
			Page rejected = web.post("/admin/audit/do_audit.jsp", "auditItemId", id, "groupName", "EveryOne", "operate", "reject", "reason", "");
			assertTrue(rejected.toString(), rejected.body.contains("待审核项") && rejected.body.contains("开发应用"));
			// Pass needs no reason; on success the page answers with a script redirect to list.jsp
			// of the group.
			Page passed = web.post("/admin/audit/do_audit.jsp", "auditItemId", id, "groupName", "EveryOne", "operate", "pass");
			assertTrue(passed.toString(), passed.body.contains("location.href='list.jsp?groupName="));
			assertEquals(AuditItemConst.AuditStatus.AUDIT_STATUS_PASSED.getValue(), ctx.getAuditItemManager().getAuditItemById(item.getId()).getStatus());
			// The message may be sent after the page answers, so poll waits up to 10 seconds; a
			// null result makes the next line fail.
			String message = sent.poll(10, TimeUnit.SECONDS);
			assertTrue(message, message.contains("<DesMobile>13800000000</DesMobile>") && message.contains("developer admin passed"));
		} finally {
			gateway.stop(0);
		}
	}

	@Test
	public void usersOfAGroupListedAndAnUnknownGroupHasNone() throws Exception {
		Page everyOne = web.get("/admin/group/do_listUserForGroup.jsp?groupName=EveryOne");
		// EveryOne must hold exactly one user, admin, and its edit link carries the group with &
		// escaped.
		assertTrue(everyOne.toString(), everyOne.body.contains("<span id=\"actualCount\">1</span>") && everyOne.body.contains("<td>admin</td>")
				&& everyOne.body.contains("/ids/admin/user/editUserInfo.jsp?userName=admin&amp;groupName=EveryOne"));
		// The plain list page, not its do_ form, is used here; an unknown group shows a count of
		// 0.
		Page unknown = web.get("/admin/group/listUserForGroup.jsp?groupName=noSuchGroup");
		assertTrue(unknown.toString(), unknown.body.contains("<span id=\"actualCount\">0</span>"));
	}

	@Test
	public void integrityOfAllUsersCalculatedForTheLoggedInAdministrator() throws Exception {
		Page started = web.post("/admin/user/do_calculateAllIntegrity.jsp");
		assertTrue(started.toString(), started.body.contains("已开始计算所有用户的信息完整度"));
		// The calculation finishes after the page answers, so this polls up to 50 times at 100 ms
		// (about 5 s) until admin's integrity is no longer 0.
		for (int i = 0; i < 50 && ctx.getUserManager().findByName("admin").getIntegrity() == 0; i++) {
			Thread.sleep(100);
		}
		assertTrue(ctx.getUserManager().findByName("admin").getIntegrity() > 0);
	}

	/**
	 * Every sender uses the same class and the same user name, password and coding fields; only
	 * the name and send url vary.
	 */
	private static Page addSender(String name, String sendUrl) throws Exception {
		return web.post("/admin/notification/do_addSender.jsp", "senderName", name, "senderDisplayName", "短信" + name, "senderClass",
				"com.calbedor.idm.haier.HaierKSDSPNotificationSender", "sendUrl", sendUrl, "HaierKSDSPUserName", "u", "HaierKSDSPPassword", "p",
				"HaierKSDSPCoding", "UTF-8");
	}

	/**
	 * Copies the stream in 4096-byte chunks until read returns no more bytes, then decodes the
	 * whole body as UTF-8.
	 */
	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			body.write(buf, 0, n);
		return body.toString("UTF-8");
	}
}
