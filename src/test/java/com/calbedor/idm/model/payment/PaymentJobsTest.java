/*
 * Runs one server harness with the global login servlet and a payment gateway on its own port. It
 * also runs a small JDK HTTP server that plays the co-application, recording each pushed query
 * string in a bounded queue and answering "success". The first test walks an order from the bill
 * page without a payment configured, through the gateway's return and notify pages, to settlement,
 * the push to the co-application, and a refused refund. The second test pages bills by filter. The
 * third shows that a push to an HTTPS endpoint with a self-signed certificate leaves the response
 * status failed. Pushes are started by interrupting the server's bill send thread, found by name.
 */
package com.calbedor.idm.model.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calbedor.idm.WebHarness;
import com.calbedor.idm.admin.servlet.GlobalLoginServlet;
import com.calbedor.idm.api.v5.APIRequest;
import com.calbedor.idm.api.v5.APIResponse;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.Bill;
import com.calbedor.idm.data.bo.BillMapping;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.Payment;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.payment.impl.AlipayPaymentHandler;
import com.calbedor.idm.security.MD5Encryption;
import com.calbedor.idm.system.PaymentConst;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.RequestContext;
import standin.payment.PaymentGatewayStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A co-application's order paid at the gateway stand-in: the bill page, the gateway's return (unpaid) and notify (paid by
 * the test's own call) pages, the push of the result to the co-application, and the refund the gateway refuses.
 */
public class PaymentJobsTest {
	private static WebHarness web;
	private static IDSContext ctx;
	private static PaymentGatewayStandIn gateway;
	private static HttpServer shop;
	/**
	 * Shared by all tests. It holds up to ten pushed queries, and add throws IllegalStateException
	 * once ten are waiting; the first test polls one off.
	 */
	private static final BlockingQueue<String> pushed = new ArrayBlockingQueue<String>(10);

	@BeforeClass
	public static void start() throws Exception {
		web = new WebHarness();
		ctx = web.server.getModelService();
		web.serve("/GlobalLoginServlet", new GlobalLoginServlet());
		gateway = new PaymentGatewayStandIn("m1", "gateway-key");
		// 扮演协作应用的监听: 收下推送的支付结果, 应答success
		shop = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		shop.createContext("/notify", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				pushed.add(String.valueOf(exchange.getRequestURI().getQuery()));
				// The declared length 7 is the byte count of "success" in UTF-8, the body written
				// next.
				exchange.sendResponseHeaders(200, 7);
				OutputStream out = exchange.getResponseBody();
				out.write("success".getBytes("UTF-8"));
				out.close();
			}
		});
		shop.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		gateway.stop();
		shop.stop(0);
		web.stop();
	}

	@Test
	public void billPaidAtTheGatewayIsSettledPushedToTheCoAppAndItsRefundRefused() throws Exception {
		CoApp coApp = new CoApp();
		coApp.setCoAppName("shop");
		coApp.setSecretKey("shop-key");
		ctx.getUIService().addCoApp(coApp);
		String rmb = PaymentConst.CurrencyType.RMB.getLabel();
		// The signature is the upper-case MD5 of coAppName, coAppOrderId, amount, moneyType,
		// payType and the co-application's secret key, joined in that order. These are the same
		// values the order posts, so a change to any of them must be made in both places.
		String md5Info = new MD5Encryption().encrypt("shop" + "o1" + "10.00" + rmb + "ORDERPAY" + "shop-key").toUpperCase();
		String[] order = { "coAppName", "shop", "coAppOrderId", "o1", "amount", "10.00", "moneyType", rmb, "payType", "ORDERPAY",
				"md5Info", md5Info, "tradeName", "book" };
		// With no payment configured for the co-application, the bill page answers with the
		// not-enabled message instead of a form.
		assertTrue(web.post("/account/addBill.jsp", order).body.contains("未开通第三方支付"));

		String base = web.url("/account/");
		Payment payment = new Payment();
		payment.setPaymentName("alipay");
		payment.setDisplayName("网关");
		payment.setCoAppName("shop");
		payment.setHandlerClass(AlipayPaymentHandler.class.getName());
		payment.setPaymentUrl(gateway.getUrl());
		payment.setMerId("m1");
		payment.setSecretKey("gateway-key");
		// The return and notify URLs point at this server's account pages with paymentType=alipay,
		// so the gateway's replies reach the handler chosen by that name.
		payment.setReceiveUrl(base + "payReturn.jsp?paymentType=alipay");
		payment.setNotifyUrl(base + "payNotify.jsp?paymentType=alipay");
		payment.setCoAppReturnUrl("http://127.0.0.1:" + shop.getAddress().getPort() + "/return");
		// The co-application notify URL is written as the co-application name, then "#", then the
		// listener's URL on its picked port.
		payment.setCoAppNotifyUrl("shop#http://127.0.0.1:" + shop.getAddress().getPort() + "/notify");
		ctx.getServiceContext().getPaymentService().addPayment(RequestContext.getLocalRequestContext(), payment);

		// Logs in as admin before the bill is posted again; the reply to that second post is
		// expected to be a form whose action is the gateway URL.
		web.post("/GlobalLoginServlet", "coAppName", Base64Util.encode("ids"), "surl", Base64Util.encode(base), "userName", "admin", "password", "ChangeMe-1");
		// The order is copied and gets paymentId appended, so the same signed fields now name the
		// payment just added.
		String[] chosen = new String[order.length + 2];
		System.arraycopy(order, 0, chosen, 0, order.length);
		chosen[order.length] = "paymentId";
		chosen[order.length + 1] = String.valueOf(payment.getId());
		String form = web.post("/account/addBill.jsp", chosen).body;
		assertTrue(form, form.contains("action=\"" + gateway.getUrl() + "\""));

		// 浏览器提交表单到支付平台, 平台让付款人带着"未付款"回到返回地址
		String toReturn = postForm(gateway.getUrl(), form);
		// The return Location points into this server under "/ids/"; the part after that prefix is
		// fetched from the harness, and its redirect must carry result=002 for order o1.
		WebHarness.Page back = web.get(toReturn.substring(toReturn.indexOf("/ids/") + 4));
		assertTrue(back.location, back.location.contains("/return?coAppOrderId=o1&result=002&"));
		// After the return, the bill is found by the co-application's order id and name, and must
		// already be FAILED.
		Bill bill = ctx.getServiceContext().getPaymentService().findBill(RequestContext.getLocalRequestContext(), "o1", "shop");
		assertEquals(PaymentConst.BillStatus.FAILED.getLabel(), bill.getStatus());

		// 通知页先应答平台, 再结清账单
		assertEquals("success", gateway.paid(bill.getOrderId()));
		// Reloads the bill by its own order id every 100 ms for up to 100 tries, about ten
		// seconds, until it is FINISHED.
		for (int i = 0; i < 100 && !PaymentConst.BillStatus.FINISHED.getLabel().equals(bill.getStatus()); i++) {
			Thread.sleep(100);
			bill = ctx.getServiceContext().getPaymentService().findBillByOrderId(RequestContext.getLocalRequestContext(), bill.getOrderId());
		}
		assertEquals(PaymentConst.BillStatus.FINISHED.getLabel(), bill.getStatus());
		// 推送线程醒来, 把待推送的结果发给协作应用
		wakeBillInfoSendThread();
		String push = pushed.poll(20, TimeUnit.SECONDS);
		assertTrue(push, push.contains("result=001") && push.contains("coAppOrderId=o1"));

		// The refund goes straight to the API server as the co-application "shop"; its parameters
		// are name-value pairs taken two at a time from the array.
		APIRequest refund = new APIRequest(RequestContext.getLocalRequestContext());
		refund.setAppName("shop");
		String[] refundParams = { "orderId", bill.getOrderId(), "amount", "10.00", "moneyType", rmb, "buyer", "admin", "seller", "admin", "reason", "r" };
		for (int i = 0; i < refundParams.length; i += 2)
			refund.addParameter(refundParams[i], refundParams[i + 1]);
		IAPIResponse answer = ctx.getApiServer().process("refund", refund, new APIResponse());
		// The gateway refuses the refund, so the API answers -4 and the bill is left REFUNDFAILED.
		assertEquals(-4, answer.getCode());
		assertEquals(PaymentConst.BillStatus.REFUNDFAILED.getLabel(), ctx.getServiceContext().getPaymentService()
				.findBillByOrderId(RequestContext.getLocalRequestContext(), bill.getOrderId()).getStatus());
	}

	@Test
	public void qPagedUserBillsByFilterGivesOnePage() throws Exception {
		// Adds three bills for one co-application. With pageSize 2, the total counts all three
		// while the page holds two.
		for (String id : new String[] { "p1", "p2", "p3" }) {
			Bill bill = new Bill();
			bill.setCoAppName("pagedShop");
			bill.setCoAppOrderId(id);
			ctx.getServiceContext().getPaymentService().addBill(RequestContext.getLocalRequestContext(), bill);
		}
		IAPIResponse page = WebHarness.api(ctx, "qPagedUserBillsByFilter", "searchFilters", "coAppName=pagedShop", "pageSize", "2");
		assertEquals(page.getDescription(), 0, page.getCode());
		assertEquals(3, page.getProperties().get("total"));
		assertEquals(2, ((PagedList) page.getProperties().get("bills")).getItems().size());
		// without searchFilters: no condition
		assertEquals(0, WebHarness.api(ctx, "qPagedUserBillsByFilter", "pageSize", "2").getCode());
	}

	@Test
	public void paidBillIsNotPushedAsDeliveredToACoAppWhoseHttpsCertificateIsUntrusted() throws Exception {
		// 协作应用的通知地址: 127.0.0.1上的HTTPS, 自签名证书, 应答success
		File store = new File(Files.createTempDirectory("tls").toFile(), "self.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "shop",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", "changeit", "-keypass", "changeit", "-noprompt").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		SslContextFactory.Server tls = new SslContextFactory.Server();
		tls.setKeyStorePath(store.getPath());
		tls.setKeyStorePassword("changeit");
		Server https = new Server();
		// The connector sets no port, so it binds a free one; that port is read through
		// getLocalPort once the server has started.
		ServerConnector connector = new ServerConnector(https, tls);
		connector.setHost("127.0.0.1");
		https.addConnector(connector);
		https.setHandler(new AbstractHandler() {
			public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse res) throws IOException {
				// Marks the request as handled, so Jetty does not go on to answer it as not found
				// after the body is written.
				base.setHandled(true);
				res.getWriter().print("success");
			}
		});
		https.start();
		CoApp coApp = new CoApp();
		coApp.setCoAppName("tlsshop");
		coApp.setSecretKey("tlsshop-key");
		ctx.getUIService().addCoApp(coApp);
		Payment payment = new Payment();
		payment.setPaymentName("tlspay");
		payment.setCoAppName("tlsshop");
		payment.setHandlerClass(AlipayPaymentHandler.class.getName());
		payment.setCoAppNotifyUrl("tlsshop#https://127.0.0.1:" + connector.getLocalPort() + "/notify");
		ctx.getServiceContext().getPaymentService().addPayment(RequestContext.getLocalRequestContext(), payment);
		// 已付款的订单, 其结果待推送给协作应用
		Bill bill = new Bill();
		// The bill is stored already FINISHED and its mapping READY, so the send thread finds a
		// result waiting without any gateway step.
		bill.setOrderId("tls-o1");
		bill.setCoAppName("tlsshop");
		bill.setCoAppOrderId("o1");
		bill.setAmount(new BigDecimal("10.00"));
		bill.setRealAmount(new BigDecimal("10.00"));
		bill.setMoneyType(PaymentConst.CurrencyType.RMB.getLabel());
		bill.setPayType("ORDERPAY");
		bill.setStatus(PaymentConst.BillStatus.FINISHED.getLabel());
		bill.setPaymentId(String.valueOf(payment.getId()));
		ctx.getServiceContext().getPaymentService().addBill(RequestContext.getLocalRequestContext(), bill);
		BillMapping mapping = new BillMapping();
		mapping.setCoAppName("tlsshop");
		mapping.setOrderId("tls-o1");
		mapping.setPayType("ORDERPAY");
		mapping.setAppResponseStatus(PaymentConst.BILL_RES_STATUS_READY);
		ctx.getBillManager().addBillMapping(mapping);
		// 推送线程醒来, 推送待推送的结果
		wakeBillInfoSendThread();
		// Polls every 100 ms for up to 200 tries, about twenty seconds, while the mapping still
		// reads READY. The HTTPS server stays up until the push has had its chance.
		for (int i = 0; i < 200 && PaymentConst.BILL_RES_STATUS_READY.equals(mapping.getAppResponseStatus()); i++) {
			Thread.sleep(100);
			mapping = ctx.getBillManager().find("tlsshop", "tls-o1", "ORDERPAY");
		}
		https.stop();
		// The endpoint would answer "success", yet with its self-signed certificate the push
		// leaves the mapping FAIL.
		assertEquals(PaymentConst.BILL_RES_STATUS_FAIL, mapping.getAppResponseStatus());
	}

	/**
	 * Interrupts every live thread whose name starts with the send thread's prefix. If none is
	 * found, nothing happens and the caller simply waits out its own timeout.
	 */
	private static void wakeBillInfoSendThread() {
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("TRSIDS.BillInfoSendThread"))
				thread.interrupt();
	}

	/** Posts the hidden fields of the page's form to the gateway as the browser would; gives the Location it answers. */
	private static String postForm(String url, String page) throws Exception {
		// Each name/value pair becomes one query field, in page order. HTML entities in the value
		// are undone with "&amp;" last, so an escaped "&amp;quot;" ends as the text "&quot;" and
		// not a quote; the value is then URL-encoded.
		StringBuilder query = new StringBuilder();
		// Only matches name= directly followed by one space and value=, as the form's hidden
		// inputs are written; inputs with another attribute order are not sent.
		Matcher m = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page);
		while (m.find())
			query.append(query.length() > 0 ? "&" : "").append(m.group(1)).append('=')
					.append(java.net.URLEncoder.encode(m.group(2).replace("&quot;", "\"").replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&"), "UTF-8"));
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(query.toString().getBytes("UTF-8"));
		out.close();
		// The gateway must answer with a redirect; its Location is returned without being
		// followed.
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}
}
