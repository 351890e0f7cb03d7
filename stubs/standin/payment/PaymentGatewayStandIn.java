// Stand-in for a third-party payment gateway (the platform AlipayPaymentHandler talks to at the Payment row's paymentUrl),
// served on this machine. It takes the signed payment request the handler builds and sends the payer back to its
// return_url as unpaid; it answers the notify_verify check for the notices it sent and refuses every refund. Only
// paid(orderId), called by a test, makes it notify the order as paid.
package standin.payment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class PaymentGatewayStandIn implements HttpHandler {
	private final String partner;
	private final String key;
	private final HttpServer server;
	private final Map<String, Map<String, String>> orders = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
	private final Set<String> notifyIds = Collections.synchronizedSet(new HashSet<String>());

	/** 以商户号和密钥(Payment行的merId, secretKey)在127.0.0.1的空闲端口上启动 */
	public PaymentGatewayStandIn(String partner, String key) throws IOException {
		this.partner = partner;
		this.key = key;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/gateway", this);
		server.start();
	}

	/** Payment行的paymentUrl */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/gateway";
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		params.putAll(parse(new String(readAll(exchange.getRequestBody()), "UTF-8")));
		String service = params.get("service");
		if ("notify_verify".equals(service)) {
			answer(exchange, 200, String.valueOf(partner.equals(params.get("partner")) && notifyIds.contains(params.get("notify_id"))));
		} else if ("create_direct_pay_by_user".equals(service) && partner.equals(params.get("partner"))
				&& sign(params).equals(params.get("sign"))) {
			orders.put(params.get("out_trade_no"), params);
			// 付款人回到商户的return_url: 尚未付款
			String returnUrl = params.get("return_url");
			exchange.getResponseHeaders().set("Location", returnUrl + (returnUrl.indexOf('?') < 0 ? "?" : "&")
					+ query(result(params, "WAIT_BUYER_PAY", parse(new URL(returnUrl).getQuery()))));
			answer(exchange, 302, "");
		} else if ("refund_fastpay_by_platform_nopwd".equals(service)) {
			answer(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><alipay><is_success>F</is_success><error>REFUND_REFUSED</error></alipay>");
		} else {
			answer(exchange, 400, "ILLEGAL_REQUEST");
		}
	}

	/** 测试自己的调用: 向订单的notify_url通知已付款, 返回通知页的应答 */
	public String paid(String orderId) throws IOException {
		Map<String, String> order = orders.get(orderId);
		String notifyUrl = order.get("notify_url");
		Map<String, String> notice = result(order, "TRADE_SUCCESS", parse(new URL(notifyUrl).getQuery()));
		HttpURLConnection c = (HttpURLConnection) new URL(notifyUrl).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = c.getOutputStream();
		out.write(query(notice).getBytes("UTF-8"));
		out.close();
		return new String(readAll(c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()), "UTF-8").trim();
	}

	/** 交易结果: 签名覆盖回调页收到的全部参数(含商户地址上已有的参数), 与处理器的验签一致 */
	private Map<String, String> result(Map<String, String> order, String tradeStatus, Map<String, String> urlParams) {
		Map<String, String> result = new TreeMap<String, String>();
		result.put("out_trade_no", order.get("out_trade_no"));
		result.put("subject", order.get("subject"));
		result.put("total_fee", order.get("total_fee"));
		// The trade number is derived from the merchant's order number, so order 1001 gets T1001,
		// whereas a real gateway assigns its own trade number.
		result.put("trade_no", "T" + order.get("out_trade_no"));
		result.put("trade_status", tradeStatus);
		String notifyId = UUID.randomUUID().toString();
		notifyIds.add(notifyId);
		result.put("notify_id", notifyId);
		Map<String, String> signed = new HashMap<String, String>(urlParams);
		signed.putAll(result);
		result.put("sign", sign(signed));
		result.put("sign_type", "MD5");
		return result;
	}

	/** 按参数名排序的 name=value&... 串(略去空值与sign, sign_type)加密钥的MD5 */
	private String sign(Map<String, String> params) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			if (e.getValue() == null || e.getValue().length() == 0 || e.getKey().equalsIgnoreCase("sign") || e.getKey().equalsIgnoreCase("sign_type"))
				continue;
			text.append(text.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.append(key).toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < digest.length; i++)
				hex.append(String.format("%02x", digest[i] & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Map<String, String> parse(String text) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (text == null || text.length() == 0)
			return params;
		String[] pairs = text.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	public static String query(Map<String, String> params) throws IOException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet())
			query.append(query.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		return query.toString();
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in == null)
			return body.toByteArray();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			body.write(buf, 0, n);
		in.close();
		return body.toByteArray();
	}

	public static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
