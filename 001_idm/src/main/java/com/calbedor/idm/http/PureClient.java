/*
 * Sends one HTTP GET, HEAD or POST with commons-httpclient and packs status, headers and body, or
 * the exception, into a Response instead of throwing. Every public entry point funnels into send,
 * which builds a fresh HttpClient with a closing SimpleHttpConnectionManager unless one is
 * supplied, picks the method from a type string, adds query or form pairs and headers, executes,
 * copies the result and always releases the connection. The pseudo type HEAD-NOFOLLOW selects a
 * HEAD that does not follow redirects. With trustAll set, https URLs go through a host
 * configuration whose socket factory accepts any server certificate.
 */
package com.calbedor.idm.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.apache.log4j.Logger;

/**
 * 基于commons-httpclient的HTTP请求工具; 请求失败不抛异常, 而是返回带异常的{@link Response}.
 * headers为请求头(名称-&gt;值), httpState可为null.
 */
public class PureClient {

	private static final Logger LOG = Logger.getLogger(PureClient.class);

	public static Response getHttpResponse(String url, Map headers, HttpState httpState) {
		// GET with no query pairs; redirects are followed.
		return send(null, "GET", url, headers, httpState, null, null, false);
	}

	/**
	 * 以params为参数请求url: post为true时作为表单POST, 否则作为查询串GET.
	 */
	public static Response getHttpResponse(String url, Map params, boolean post) {
		// Sends no extra headers and no HttpState; a null params map means no pairs are added.
		return send(null, post ? "POST" : "GET", url, null, null, toPairs(params), null, false);
	}

	/** 以params为查询串GET url, https时不校验服务器证书. */
	public static Response getHttpResponseWithIgnoreUnsecureCert(String url, Map params) {
		// The certificate bypass applies only when the URL starts with "https:" (any case); a
		// plain http URL is sent as an ordinary GET.
		return send(null, "GET", url, null, null, toPairs(params), null, true);
	}

	public static Response headHttpResponse(String url, Map headers, HttpState httpState, NameValuePair[] query) {
		// Defaults to following redirects.
		return headHttpResponse(url, headers, httpState, query, true);
	}

	public static Response headHttpResponse(String url, Map headers, HttpState httpState, NameValuePair[] query,
			boolean followRedirects) {
		// HEAD-NOFOLLOW is not an HTTP verb; send maps it to a HeadMethod with redirect following
		// turned off.
		return send(null, followRedirects ? "HEAD" : "HEAD-NOFOLLOW", url, headers, httpState, query, null, false);
	}

	public static Response postHttpRequest(String url, Map headers, HttpState httpState, NameValuePair[] pairs) {
		return send(null, "POST", url, headers, httpState, pairs, null, false);
	}

	public static Response postHttpRequest(HttpClient httpClient, String url, Map headers, HttpState httpState,
			NameValuePair[] pairs) {
		// Reuses the caller's client and so its connection manager; only the method's connection
		// is released afterwards.
		return send(httpClient, "POST", url, headers, httpState, pairs, null, false);
	}

	/** 以contentType和encoding POST字符串body. */
	public static Response postHttpRequest(String url, Map headers, HttpState httpState, String body,
			String contentType, String encoding) {
		try {
			return send(null, "POST", url, headers, httpState, null,
					new StringRequestEntity(body, contentType, encoding), false);
		} catch (IOException e) {
			// The StringRequestEntity constructor throws for an unknown encoding name; that
			// failure becomes an error Response, so no request is sent.
			return new Response(url, e);
		}
	}

	/**
	 * pairs在GET/HEAD时追加到查询串, POST时作为表单; trustAll时https不校验证书.
	 */
	static Response send(HttpClient client, String type, String url, Map headers, HttpState httpState,
			NameValuePair[] pairs, StringRequestEntity entity, boolean trustAll) {
		// With alwaysClose true the manager closes the connection on release, so each new client
		// here serves just this one call.
		if (client == null)
			client = new HttpClient(new SimpleHttpConnectionManager(true));
		HttpMethodBase method = null;
		try {
			HostConfiguration host = null;
			String uri = url;
			// regionMatches with ignoreCase true matches "https:", "HTTPS:" and so on in the first
			// six characters only.
			if (trustAll && url.regionMatches(true, 0, "https:", 0, 6)) {
				URL u = new URL(url);
				host = new HostConfiguration();
				// A URL without an explicit port yields -1 from getPort, and 443 is the protocol
				// default given here.
				host.setHost(u.getHost(), u.getPort(), new Protocol("https",
						(ProtocolSocketFactory) new TrustAllSocketFactory(), 443));
				uri = u.getFile().length() == 0 ? "/" : u.getFile();
			}
			// For POST, pairs become a form body and entity, if both are given, is set after them;
			// redirect following is left at the PostMethod default.
			if ("POST".equals(type)) {
				PostMethod post = new PostMethod(uri);
				if (pairs != null)
					post.setRequestBody(pairs);
				if (entity != null)
					post.setRequestEntity(entity);
				method = post;
			} else {
				// Any type other than POST or a HEAD variant, including GET, becomes a GetMethod
				// that follows redirects.
				method = type.startsWith("HEAD") ? (HttpMethodBase) new HeadMethod(uri) : new GetMethod(uri);
				method.setFollowRedirects(!"HEAD-NOFOLLOW".equals(type));
				if (pairs != null && pairs.length > 0) {
					// Pairs are always encoded as UTF-8, whatever charset the server expects.
					String q = EncodingUtil.formUrlEncode(pairs, "UTF-8");
					// Keeps a query already present in the URL. Example: "/s?a=1" with pair b=2
					// ends as query "a=1&b=2".
					method.setQueryString(method.getQueryString() == null ? q : method.getQueryString() + "&" + q);
				}
			}
			if (headers != null) {
				for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
					Map.Entry e = (Map.Entry) it.next();
					// Keys and values are turned into text with String.valueOf, so a null value is
					// sent as the text "null".
					method.setRequestHeader(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
				}
			}
			// A null host lets the method's own absolute URL decide host and scheme; any HTTP
			// status, 500 included, comes back as a normal Response, and only thrown exceptions
			// reach the catch.
			int status = client.executeMethod(host, method, httpState);
			// 响应头名称不区分大小写
			Map respHeaders = new TreeMap(String.CASE_INSENSITIVE_ORDER);
			Header[] hs = method.getResponseHeaders();
			for (int i = 0; i < hs.length; i++)
				respHeaders.put(hs[i].getName(), hs[i].getValue());
			// The body is read here, inside try, because the finally block releases the connection
			// and its stream.
			return new Response(url, status, respHeaders, method.getResponseBodyAsString());
		} catch (Exception e) {
			// Catches every Exception, including a failure to build TrustAllSocketFactory, and
			// logs only the toString form without a stack trace.
			LOG.warn("fail to " + type + " [" + url + "]: " + e);
			return new Response(url, e);
		} finally {
			if (method != null)
				method.releaseConnection();
		}
	}

	private static NameValuePair[] toPairs(Map params) {
		// Null input gives null, which send treats as no pairs.
		if (params == null)
			return null;
		NameValuePair[] pairs = new NameValuePair[params.size()];
		int i = 0;
		for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			// Order follows the map's iteration order; keys and values go through String.valueOf.
			pairs[i++] = new NameValuePair(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
		}
		return pairs;
	}

	/** 信任任意服务器证书的SSL套接字工厂. */
	private static class TrustAllSocketFactory implements SecureProtocolSocketFactory {
		private final SSLSocketFactory sf;

		TrustAllSocketFactory() throws Exception {
			// No key managers are given, so no client certificate is presented; the null
			// SecureRandom leaves the default source in place.
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			sf = ctx.getSocketFactory();
		}

		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return sf.createSocket(socket, host, port, autoClose);
		}

		public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
				HttpConnectionParams params) throws IOException {
			// params, and any connection timeout it carries, is not passed to the underlying
			// factory.
			return sf.createSocket(host, port, localAddress, localPort);
		}

		public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
				throws IOException {
			return sf.createSocket(host, port, localAddress, localPort);
		}

		public Socket createSocket(String host, int port) throws IOException {
			return sf.createSocket(host, port);
		}
	}
}
