// Stand-in for a third-party sign-in site (an OAuth2 authorization server such as the one IDSOAuth2Handler talks to at the
// OpenAuthSite row's authorization, token and user-info URLs), served on this machine. Its one account is the user
// signed in at the site: authorize sends a code for that user back to the redirect_uri, the token URL gives an access
// token for the code, the user-info URL gives the user of that token.
package standin.signin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import standin.payment.PaymentGatewayStandIn;

public class SignInSiteStandIn implements HttpHandler {
	private final String clientId;
	private final String clientSecret;
	private final String userName;
	private final HttpServer server;
	private final Map<String, String> codes = Collections.synchronizedMap(new HashMap<String, String>());
	private final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<String, String>());

	/** 以站点发给IDS的appKey, appSecret和在站点上登录的用户名, 在127.0.0.1的空闲端口上启动 */
	public SignInSiteStandIn(String clientId, String clientSecret, String userName) throws IOException {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.userName = userName;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/** 站点地址, 其下有 /authorize, /token, /user */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = PaymentGatewayStandIn.parse(exchange.getRequestURI().getRawQuery());
		params.putAll(PaymentGatewayStandIn.parse(new String(PaymentGatewayStandIn.readAll(exchange.getRequestBody()), "UTF-8")));
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/authorize") && clientId.equals(params.get("client_id")) && params.get("redirect_uri") != null) {
			// The code is issued with no sign-in page, and state is not sent back, unlike OAuth
			// 2.0, which returns it unchanged.
			String code = UUID.randomUUID().toString();
			codes.put(code, userName);
			String redirect = params.get("redirect_uri");
			exchange.getResponseHeaders().set("Location", redirect + (redirect.indexOf('?') < 0 ? "?" : "&") + "code=" + code);
			PaymentGatewayStandIn.answer(exchange, 302, "");
		} else if (path.equals("/token") && clientId.equals(params.get("client_id")) && clientSecret.equals(params.get("client_secret"))
				&& codes.containsKey(params.get("code"))) {
			String token = UUID.randomUUID().toString();
			tokens.put(token, codes.remove(params.get("code")));
			String accept = exchange.getRequestHeaders().getFirst("accept");
			// expires_in is a JSON string here; OAuth 2.0 gives it as a number.
			PaymentGatewayStandIn.answer(exchange, 200, accept != null && accept.indexOf("json") >= 0
					? "{\"access_token\":\"" + token + "\",\"expires_in\":\"3600\"}" : "access_token=" + token + "&expires_in=3600");
		} else if (path.equals("/user") && tokens.containsKey(params.get("access_token"))) {
			String user = tokens.get(params.get("access_token"));
			PaymentGatewayStandIn.answer(exchange, 200, "{\"userName\":\"" + user + "\",\"nickName\":\"" + user + "\",\"openid\":\"" + user + "\"}");
		} else {
			PaymentGatewayStandIn.answer(exchange, 400, "invalid_request");
		}
	}
}
