/*
 * Drives two console pages through one WebHarness server, logged in once as admin before any test
 * runs. The report test reads the stored report definition's id and requests the list, HTML and
 * PDF forms of it. The diagnosis test starts a local HttpServer, registers a co-application whose
 * urls point at it, and reads the diagnosis page. The listener is stopped in a finally block.
 */
package com.calbedor.idm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calbedor.idm.WebHarness;
import com.calbedor.idm.WebHarness.Page;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.model.IDSContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The statistic report page lists the report definition the first start writes and shows it as HTML and as PDF, compiled
 * from its .jrxml on this JDK; the diagnosis page checks a co-application pointed at a listener on this machine and gives
 * the knowledge file's advice.
 */
public class ConsoleReportAndDiagnosisTest {
	private static WebHarness web;
	private static IDSContext ctx;

	@BeforeClass
	public static void start() throws Exception {
		web = new WebHarness();
		ctx = web.server.getModelService();
		// The login must answer with a 302 redirect, or no test runs; the later page requests
		// assume this session.
		assertEquals(302, web.post("/admin/do_login.jsp", "userName", "admin", "password", "ChangeMe-1").status);
	}

	@AfterClass
	public static void stop() throws Exception {
		web.stop();
	}

	@Test
	public void loginReportListedThenShownAsHtmlAndAsPdf() throws Exception {
		int id = ctx.getStatisticReportManager().find("userLoginReport").getId();
		Page list = web.get("/admin/statistic/report.jsp");
		// The list page writes the & in its links as &amp;, so the expected PDF link is written
		// the same way.
		assertTrue(list.body, list.body.contains("userLoginReport") && list.body.contains("report.jsp?id=" + id + "&amp;showType=pdf"));
		Page html = web.get("/admin/statistic/report.jsp?id=" + id + "&showType=html");
		assertTrue(html.body, html.body.contains("User logins") && html.body.contains(">admin<"));
		Page pdf = web.get("/admin/statistic/report.jsp?id=" + id + "&showType=pdf");
		assertEquals(200, pdf.status);
		// A body starting with "%PDF" shows a PDF document came back rather than an HTML error
		// page.
		assertTrue(pdf.body.startsWith("%PDF"));
	}

	@Test
	public void coAppOnThisMachineDiagnosedWithAdviceFromTheKnowledgeFile() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress() when the
		// url is built.
		HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		listener.createContext("/app", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					// Only the exact /app path answers 200; any path below it, such as the root
					// url set below, gets 404. So the base-url check passes while other checks can
					// fail.
					boolean root = exchange.getRequestURI().getPath().equals("/app");
					byte[] answer = "ok".getBytes("UTF-8");
					exchange.sendResponseHeaders(root ? 200 : 404, answer.length);
					OutputStream out = exchange.getResponseBody();
					out.write(answer);
					out.close();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		listener.start();
		try {
			String url = "http://127.0.0.1:" + listener.getAddress().getPort() + "/app";
			CoApp coApp = new CoApp();
			coApp.setCoAppName("diagApp");
			coApp.setBaseUrl(url);
			coApp.setRootUrl(url + "/ids_client/ids_client.jsp");
			// Added through the UI service directly, so the diagnosis page can find it by name.
			ctx.getUIService().addCoApp(coApp);

			Page page = web.get("/admin/coapp/diagnoseCoApp.jsp?coAppName=diagApp");
			assertTrue(page.body, page.body.contains("应用根地址检查 " + url + ": 正常"));
			assertTrue(page.body, page.body.contains("异常(41001)") && page.body.contains("确认应用已启动, 且其代理配置的IDS地址和端口(backPort)可以访问"));
			assertTrue(page.body, page.body.contains("异常(41008)") && page.body.contains("确认应用的SSO过滤器没有拦截通知URL"));
			// An unknown name gets the not-found message in the page body.
			assertTrue(web.get("/admin/coapp/diagnoseCoApp.jsp?coAppName=noSuchApp").body.contains("应用 noSuchApp 不存在"));
		} finally {
			// stop(0) closes at once, so a failed assertion still frees the port.
			listener.stop(0);
		}
	}
}
