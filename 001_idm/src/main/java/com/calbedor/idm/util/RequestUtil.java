/*
 * Static helpers that read parameters, headers, the body and address details from an
 * HttpServletRequest, turning missing or blank input into defaults. Parameter getters trim and
 * parse through StringHelper. Host and client-address lookups prefer a caller-named proxy header
 * and fall back to the container's own values. A few methods read the raw query string rather than
 * the parsed parameters, so they do not make the container parse a form body.
 */
package com.calbedor.idm.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * HttpServletRequest参数与信息的读取
 */
public class RequestUtil {

	private static final Logger LOG = Logger.getLogger(RequestUtil.class);

	/** 参数值去掉两端空白; 为空时返回空串 */
	public static String getParameterAndTrim(HttpServletRequest request, String name) {
		return getParameterAndTrim(request, name, "");
	}

	/** 参数值去掉两端空白; 为空时返回默认值 */
	public static String getParameterAndTrim(HttpServletRequest request, String name, String defValue) {
		// Trimming comes before the blank test, so "  " yields defValue; a present value is
		// returned trimmed.
		return StringHelper.avoidEmpty(StringHelper.trim(request.getParameter(name)), defValue);
	}

	/** 去掉两端空白并做XSS过滤的参数值; 没有该参数时返回空串 */
	public static String getParameterSafe(HttpServletRequest request, String name) {
		// Escaping happens after trimming, so " <b> " becomes "&lt;b&gt;". A missing parameter
		// gives "".
		return StringHelper.avoidNull(StringHelper.filterXSS(getParameterAndTrim(request, name)));
	}

	/** 直接从查询串中读取的参数值(未解码), 不触发请求体的解析 */
	public static String getParameterIndirect(HttpServletRequest request, String name) {
		String[] params = StringHelper.split(request.getQueryString(), "&");
		for (int i = 0; params != null && i < params.length; i++) {
			// Matching on the name plus "=" keeps "ab=2" from answering for "a": with "a=1&ab=2"
			// the result is "1", left percent-encoded if it was. A name given without "=", or a
			// request with no query string, gives null.
			if (params[i].startsWith(name + "=")) {
				return params[i].substring(name.length() + 1);
			}
		}
		return null;
	}

	public static String getAttributeAsTrimStr(HttpServletRequest request, String name) {
		Object value = request.getAttribute(name);
		return value == null ? null : value.toString().trim();
	}

	public static boolean getParameterAsBool(HttpServletRequest request, String name) {
		return getParameterAsBool(request, name, false);
	}

	public static boolean getParameterAsBool(HttpServletRequest request, String name, boolean defValue) {
		String value = getParameterAndTrim(request, name);
		// An absent or blank parameter gives defValue. Other text goes to
		// StringHelper.parseBoolean, which accepts true, yes, y and 1.
		return StringHelper.isEmpty(value) ? defValue : StringHelper.parseBoolean(value);
	}

	public static int getParameterAsInt(HttpServletRequest request, String name) {
		return getParameterAsInt(request, name, 0);
	}

	public static int getParameterAsInt(HttpServletRequest request, String name, int defValue) {
		// StringHelper.parseInt trims first, so " 42 " gives 42. Missing, empty or
		// out-of-int-range text gives defValue.
		return StringHelper.parseInt(request.getParameter(name), defValue);
	}

	/** 非正整数时返回默认值 */
	public static int getParameterAsPositiveInt(HttpServletRequest request, String name, int defValue) {
		int value = getParameterAsInt(request, name, defValue);
		// Zero and negative numbers fall back too: "0" or "-3" give defValue, and so does a
		// non-numeric value.
		return value > 0 ? value : defValue;
	}

	public static double getParameterAsDouble(HttpServletRequest request, String name, double defValue) {
		try {
			// A missing parameter makes trim throw, and the catch turns that into defValue, just
			// like unparseable text.
			return Double.parseDouble(request.getParameter(name).trim());
		} catch (Exception e) {
			return defValue;
		}
	}

	/** 没有选中项时返回空数组 */
	public static String[] getCheckBoxValues(HttpServletRequest request, String name) {
		String[] values = request.getParameterValues(name);
		// Returning an empty array lets callers loop over the result without a null check.
		return values == null ? new String[0] : values;
	}

	/** 各值去掉两端空白, 丢弃空值; 没有值时返回空数组 */
	public static String[] getParamterValuesAndTrim(HttpServletRequest request, String name) {
		String[] values = getCheckBoxValues(request, name);
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < values.length; i++) {
			// isEmpty also rejects whitespace-only values, so [" a ", " ", "b"] becomes ["a",
			// "b"].
			if (!StringHelper.isEmpty(values[i])) {
				result.add(values[i].trim());
			}
		}
		return result.toArray(new String[result.size()]);
	}

	public static int[] getParameterValuesAsInt(HttpServletRequest request, String name, int defValue) {
		String[] values = getCheckBoxValues(request, name);
		int[] result = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			// Entries are never dropped here: an unparseable value keeps its position and holds
			// defValue.
			result[i] = StringHelper.parseInt(values[i], defValue);
		}
		return result;
	}

	/** 在URL后追加查询参数(形如"name=value") */
	public static String addQryParam(String url, String param) {
		// Picks "?" or "&" by whether the url already has a query: "p" plus "b=2" gives "p?b=2",
		// and "p?a=1" gives "p?a=1&b=2". The param is appended unencoded.
		return new StringBuilder(url).append(url.indexOf('?') < 0 ? '?' : '&').append(param).toString();
	}

	public static String getGetParametersAsString(HttpServletRequest request) {
		return request.getQueryString();
	}

	/** POST请求体中的参数(不含查询串中的参数), 以"k=v&k=v"形式返回, 值经URL编码; 非POST请求返回空串 */
	public static String getPostParametersAsString(HttpServletRequest request) {
		// The parameter map holds both query and body values. Body-only entries are found by
		// removing the names that appear in the query string.
		if (!"POST".equalsIgnoreCase(request.getMethod())) {
			return "";
		}
		Set<String> queryNames = new HashSet<String>();
		String[] queryParams = StringHelper.split(request.getQueryString(), "&");
		for (int i = 0; queryParams != null && i < queryParams.length; i++) {
			int pos = queryParams[i].indexOf('=');
			// Names are URL-decoded so they compare with the decoded names in the parameter map. A
			// bare name with no "=" counts too.
			queryNames.add(UrlUtil.decode(pos < 0 ? queryParams[i] : queryParams[i].substring(0, pos)));
		}
		// Values are re-encoded with the request's character encoding, or with UTF-8 when it has
		// none.
		String charset = StringHelper.avoidEmpty(request.getCharacterEncoding(), "UTF-8");
		StringBuilder sb = new StringBuilder();
		for (Iterator it = request.getParameterMap().entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			// A name present in both the query and the body is dropped entirely. For query "a=1"
			// and body "a=2&c=3", only "c=3" is returned.
			if (queryNames.contains(entry.getKey())) {
				continue;
			}
			String[] values = (String[]) entry.getValue();
			for (int i = 0; i < values.length; i++) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Each value of a multi-valued parameter becomes its own pair, with "&" only
				// between pairs.
				sb.append(UrlUtil.encode((String) entry.getKey(), charset)).append('=').append(UrlUtil.encode(values[i], charset));
			}
		}
		return sb.toString();
	}

	/** 请求体全文; 读取失败时返回null */
	public static String getRequestBody(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		try {
			// getReader throws IllegalStateException when getInputStream was already used on this
			// request; that case is handled below.
			BufferedReader reader = request.getReader();
			char[] buf = new char[1024];
			int len;
			while ((len = reader.read(buf)) != -1) {
				sb.append(buf, 0, len);
			}
			return sb.toString();
		} catch (IOException e) {
			LOG.error("fail to read request body", e);
			return null;
		} catch (IllegalStateException e) {
			// the body was already read, e.g. as form parameters
			LOG.debug("request body already read: " + e);
			return null;
		}
	}

	/** 形如"http://host:port/contextPath" */
	public static String getContextRoot(HttpServletRequest request) {
		return getContextRoot(request, null);
	}

	/** hostHttpHeader非空且请求中有该头时, 用其值(可含端口)作为主机 */
	public static String getContextRoot(HttpServletRequest request, String hostHttpHeader) {
		StringBuilder sb = new StringBuilder(request.getScheme()).append("://");
		String host = StringHelper.isEmpty(hostHttpHeader) ? null : request.getHeader(hostHttpHeader);
		if (StringHelper.isEmpty(host)) {
			sb.append(request.getServerName()).append(':').append(request.getServerPort());
		} else {
			sb.append(host.trim());
		}
		return sb.append(request.getContextPath()).toString();
	}

	public static String getAppBaseURL(HttpServletRequest request) {
		return getContextRoot(request);
	}

	/** 原始主机名(不含端口): 优先取hostHttpHeader头 */
	public static String getOriginalHost(HttpServletRequest request, String hostHttpHeader) {
		String host = StringHelper.isEmpty(hostHttpHeader) ? null : request.getHeader(hostHttpHeader);
		if (StringHelper.isEmpty(host)) {
			return request.getServerName();
		}
		// The header may list several hosts. Only the first is kept, and then any port is cut, so
		// "h1:8080, h2" gives "h1".
		host = host.split(",")[0].trim();
		int colon = host.indexOf(':');
		return colon < 0 ? host : host.substring(0, colon);
	}

	/** 当前页面的文件名, 如"/idsAgents/a.jsp"为"a.jsp" */
	public static String getCurrentPage(HttpServletRequest request) {
		String path = request.getServletPath();
		// lastIndexOf returns -1 when there is no slash, which keeps the whole path; "/a/b.jsp"
		// gives "b.jsp".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String getRemoteAddr(HttpServletRequest request) {
		return request.getRemoteAddr();
	}

	/** ipHttpHeader非空且请求中有该头时, 取其中第一个地址(经代理时的客户端地址) */
	public static String getRemoteAddr(HttpServletRequest request, String ipHttpHeader) {
		String ip = StringHelper.isEmpty(ipHttpHeader) ? null : request.getHeader(ipHttpHeader);
		// A blank header, or the value "unknown" in any case, falls back to the address of the
		// socket peer.
		if (StringHelper.isEmpty(ip) || "unknown".equalsIgnoreCase(ip.trim())) {
			return request.getRemoteAddr();
		}
		return ip.split(",")[0].trim();
	}

	public static String getClientIP(HttpServletRequest request) {
		return getRemoteAddr(request, "X-Forwarded-For");
	}

	public static String getXForwardedFor(HttpServletRequest request) {
		return request.getHeader("X-Forwarded-For");
	}

	public static String getUserAgent(HttpServletRequest request) {
		return request.getHeader("User-Agent");
	}

	public static String getUserAgentAndCookies(HttpServletRequest request) {
		// StringBuilder writes a missing header as the text "null".
		return new StringBuilder().append(getUserAgent(request)).append("; Cookie: ").append(request.getHeader("Cookie")).toString();
	}

	public static String getReferUrl(HttpServletRequest request) {
		return request.getHeader("Referer");
	}

	/** 请求的方法、地址、客户端与请求头, 用于日志 */
	public static String getRequestInfo(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder(request.getMethod()).append(' ').append(request.getRequestURL());
		if (request.getQueryString() != null) {
			sb.append('?').append(request.getQueryString());
		}
		sb.append(", from: ").append(request.getRemoteAddr()).append(", headers: {");
		// A container may return null for the header names when it does not allow access to them,
		// which the null check covers.
		for (Enumeration names = request.getHeaderNames(); names != null && names.hasMoreElements();) {
			String name = (String) names.nextElement();
			// A separator is added only while more names remain, so the list has no trailing
			// comma.
			sb.append(name).append('=').append(request.getHeader(name)).append(names.hasMoreElements() ? ", " : "");
		}
		return sb.append('}').toString();
	}

	public static String getServletContainerInfo(ServletContext context) {
		return new StringBuilder(context.getServerInfo()).append(" (Servlet ").append(context.getMajorVersion())
			.append('.').append(context.getMinorVersion()).append(')').toString();
	}

	/**
	 * A relative url, or an http(s) url whose host is the request's server name, stays on this host.
	 */
	public static boolean isSameHostUrl(HttpServletRequest request, String url) {
		try {
			URI uri = new URI(url);
			// No scheme and no authority means a path such as "/home" or "page?x=1". A
			// scheme-relative "//h2/x" has an authority and goes on to the host check.
			if (uri.getScheme() == null && uri.getRawAuthority() == null) {
				return true;
			}
			return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
					&& request.getServerName().equalsIgnoreCase(uri.getHost());
		} catch (URISyntaxException e) {
			return false;
		}
	}
}
