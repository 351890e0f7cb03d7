/*
 * Starts one WebHarness for the whole class and registers the login, co-application registration,
 * service, user import and CA registration servlets on it. Pages are then driven by HTTP requests
 * that share one cookie jar. Server state and the HTTP session are therefore shared by all tests.
 * After the console login, later requests from this client are made as admin. Users,
 * co-applications and configuration changes stay until the class stops.
 */
package com.calbedor.idm.admin;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calbedor.idm.WebHarness;
import com.calbedor.idm.admin.service.ServiceServlet;
import com.calbedor.idm.admin.servlet.CARegServlet;
import com.calbedor.idm.admin.servlet.LoginServlet;
import com.calbedor.idm.admin.servlet.UserImporterServlet;
import com.calbedor.idm.admin.servlet.extra.CoAppRegUserServlet;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.CAUtil;

/**
 * The pages the login, licence, registration and account jobs reach, rendered by the servlets, handlers and controllers
 * that lead to them, behind the licence gate.
 */
public class WebPagesTest {
	private static WebHarness web;

	@BeforeClass
	public static void start() throws Exception {
		web = new WebHarness();
		web.serve("/LoginServlet", new LoginServlet());
		web.serve("/CoAppRegUserServlet", new CoAppRegUserServlet());
		web.serve("/service", new ServiceServlet());
		web.serve("/UserImporterServlet", new UserImporterServlet());
		// 容器在SSL双向认证后放入客户端证书
		final X509Certificate cert = CAUtil.generateCertificate(resource("/client-cert.pem"));
		web.serve("/CAServlets/Reg", new CARegServlet() {
			protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
				request.setAttribute("javax.servlet.request.X509Certificate", new X509Certificate[] { cert });
				super.service(request, response);
			}
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		// Stops Jetty, then shuts the server down and removes the temporary WEB-INF.
		web.stop();
	}

	@Test
	public void loginPagesAndTheConsoleLoginOfAdminUpToTheLicencePageWhichRefusesAMadeUpCode() throws Exception {
		// 未登录: 可用CA或密码登录的协作应用到登录方式选择页
		CoApp app = new CoApp();
		app.setCoAppName("caOrPassword");
		app.setAllowIPs("*");
		// The co-application accepts any IP; with this authBy value, LoginServlet's page must link
		// to both the global login page and the CA login servlet.
		app.setAuthBy(2);
		web.server.getModelService().getUIService().addCoApp(app);
		// LoginServlet takes every parameter Base64-encoded, and the page carries the encoded app
		// name back in its link.
		String page = web.get("/LoginServlet?coAppName=" + Base64Util.encode("caOrPassword") + "&coSessionId=" + Base64Util.encode("co1")
				+ "&surl=" + Base64Util.encode("http://localhost/app/")).body;
		assertTrue(page, page.contains("/ids/globalLoginPage.jsp?coAppName=" + Base64Util.encode("caOrPassword")) && page.contains("CAServlets/Login?"));

		// errCode 1052 must render as the password-strength message for u1, with a link to the
		// decoded success URL.
		page = web.get("/account/errorInfoForPwdCheck.jsp?errCode=1052&userName=u1&encrySuccessUrl=" + Base64Util.encode("http://localhost/app/")).body;
		assertTrue(page, page.contains("用户u1的密码强度不够") && page.contains("href=\"http://localhost/app/\""));
		assertTrue(web.get("/admin/info/upgrading.html").body.contains("升级向导"));

		assertTrue(web.get("/admin/login.jsp").body.contains("/ids/admin/do_login.jsp"));
		// Before login, the licence page only asks the visitor to log in first.
		assertTrue(web.get("/admin/sys/license.jsp").body.contains("登录</a>后输入注册码"));
		assertTrue(web.post("/admin/do_login.jsp", "userName", "admin", "password", "wrong").body.contains("admin登录失败"));
		// A correct admin login answers with a redirect to the licence page, because the server
		// has no valid licence; the scheme and host are stripped from Location before comparing.
		WebHarness.Page login = web.post("/admin/do_login.jsp", "userName", "admin", "password", "ChangeMe-1");
		assertEquals(login.toString(), "/ids/admin/sys/license.jsp", login.location.replaceFirst("^http://[^/]+", ""));
		page = web.get("/admin/sys/license.jsp").body;
		// Logged in now through the session cookie, the page shows the server's registration user
		// code.
		assertTrue(page, page.contains("注册用户码: " + web.server.getRegUserCode()));
		page = web.post("/admin/sys/license.jsp", "licenseCode", "MADE-UP-LICENCE-CODE").body;
		// A made-up code is refused with result 19505 and leaves the server without a valid
		// licence.
		assertTrue(page, page.contains("注册结果: ") && page.contains("19505"));
		assertTrue(web.server.noValidLicense());

		// 已登录: 联合认证的授权请求到授权页
		page = web.get("/service?idsServiceType=federatedAuth&method=authorize&client_id=someClient&response_type=code"
				+ "&redirect_uri=http%3A%2F%2Flocalhost%2Fcb").body;
		// Relies on the admin session from the login above; the authorize page must name the
		// client and carry its parameters, escaped as &amp;, into the allow link.
		assertTrue(page, page.contains("应用someClient请求访问") && page.contains("&amp;oauthDecision=allow&amp;client_id=someClient&amp;redirect_uri=http%3A%2F%2Flocalhost%2Fcb"));
	}

	@Test
	public void registrationThroughTheServletsAndDoRegUserCreatesTheUser() throws Exception {
		Map<String, String> referer = new LinkedHashMap<String, String>();
		// With no Referer the servlet throws a ServletException, which the container reports as a
		// 500 page.
		WebHarness.Page refused = web.send("GET", "/CoAppRegUserServlet?regFrom=bbs", referer, null);
		assertTrue(refused.toString(), refused.status == 500 && refused.body.contains("MESSAGE:</th><td>javax.servlet.ServletException"));
		referer.put("Referer", "http://localhost/bbs/");
		// With a Referer it redirects to the registration form and passes regFrom on,
		// Base64-encoded, as regFlg.
		WebHarness.Page toForm = web.send("GET", "/CoAppRegUserServlet?regFrom=bbs", referer, null);
		String formUrl = toForm.location.replaceFirst("^http://[^/]+/ids", "");
		assertEquals("/admin/userhome/regUser.jsp?regFlg=" + Base64Util.encode("bbs"), formUrl);
		assertTrue(web.get(formUrl).body.contains("do_regUser.jsp"));
		assertTrue(web.get("/admin/userhome/select_regType.jsp").body.contains("regUser.jsp"));

		// The CA registration form puts the subject of the injected certificate in its hidden
		// caStr field; the regex captures that value for the posts below.
		String form = web.get("/CAServlets/Reg").body;
		Matcher caStr = Pattern.compile("name=\"caStr\" value=\"([^\"]*)\"").matcher(form);
		assertTrue(form, caStr.find() && caStr.group(1).contains("CN=regtest"));

		Properties noCode = new Properties();
		noCode.setProperty("sys.verifyCode.isDisplayVerifyCodeRegPage", "false");
		// Turns off the verify code on the registration page so do_regUser.jsp can be posted
		// without one; the setting stays on the shared server for later requests.
		web.server.updateGlobalConfigs(noCode);
		// Mismatched passwords send the form back with the message and with the caStr value kept.
		String back = web.post("/admin/userhome/do_regUser.jsp", "userName", "reg1", "newPassword", "Reg-Pass-42",
				"ensurePassword", "other", "caStr", caStr.group(1)).body;
		assertTrue(back, back.contains("两次输入的密码不一致") && back.contains("name=\"caStr\" value=\"" + caStr.group(1)));
		// The full post creates reg1. regFrom is not among the posted fields, so the bbs value
		// checked below reaches the user from this client's earlier requests.
		String done = web.post("/admin/userhome/do_regUser.jsp", "userName", "reg1", "newPassword", "Reg-Pass-42",
				"ensurePassword", "Reg-Pass-42", "caStr", caStr.group(1), "trueName", "张三", "email", "reg1@example.com").body;
		assertTrue(done, done.contains("注册成功"));
		User user = web.server.getModelService().getUIService().findUserByName("reg1");
		assertEquals("bbs", user.getRegFrom());
		assertEquals(caStr.group(1), user.getCaStr());
	}

	@Test
	public void realNameUploadReturnsToItsPages() throws Exception {
		// 实名认证资料不全时回到上传页(管理员页或用户本人的页)
		for (String isUserMain : new String[] { "false", "true" }) {
			// For both values of isUserMain, an empty certificate name and number send the upload
			// back with the error and the same isUserMain hidden field, so it returns to the admin
			// page or to the user's own page.
			WebHarness.Page back = upload("userName", "u1", "certificateType", "passport", "certificateName", "", "certificateNum", "",
					"isUserMain", isUserMain);
			assertTrue(back.body, back.body.contains("证件号码不允许为空") && back.body.contains("name=\"isUserMain\" value=\"" + isUserMain + "\""));
		}
		// With code ok and isUserMain true, the result page links to the user's own upload page.
		assertTrue(web.get("/admin/userhome/uploadAuthInfoResult.jsp?code=ok&isUserMain=true").body.contains("/ids/account/uploadAuthInfo.jsp"));
	}

	@Test
	public void userImporterKeepsItsFilesInTheWebRootTempDirectory() throws Exception {
		File temp = new File("002_idm/src/main/webapp/temp");
		try {
			// The GET must create the temp directory inside the web root; the second assertion
			// checks that the name is joined with a separator and not appended as webapptemp.
			web.get("/UserImporterServlet");
			assertTrue(temp.isDirectory());
			assertFalse(new File("002_idm/src/main/webapptemp").exists());
		} finally {
			// File.delete removes a directory only if it is empty.
			temp.delete();
		}
	}

	/** 上传实名认证资料: 表单字段与一个证件照片文件 */
	private static WebHarness.Page upload(String... nameValues) throws Exception {
		// Builds a multipart body by hand with boundary b: one part per name/value pair, then a
		// file part named uploadfile holding the four bytes JPEG, then the closing --b--.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < nameValues.length; i += 2)
			body.write(("--b\r\nContent-Disposition: form-data; name=\"" + nameValues[i] + "\"\r\n\r\n" + nameValues[i + 1] + "\r\n").getBytes("UTF-8"));
		body.write("--b\r\nContent-Disposition: form-data; name=\"uploadfile\"; filename=\"card.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nJPEG\r\n--b--\r\n".getBytes("UTF-8"));
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("Content-Type", "multipart/form-data; boundary=b");
		return web.send("POST", "/service?idsServiceType=realNameAuthentication", headers, body.toByteArray());
	}

	private static String resource(String name) throws Exception {
		InputStream in = WebPagesTest.class.getResourceAsStream(name);
		try {
			// PEM text is ASCII, so US-ASCII decoding is enough; the finally closes the stream
			// even if reading fails.
			return IOUtils.toString(in, "US-ASCII");
		} finally {
			in.close();
		}
	}
}
