/*
 * URL helpers that keep no state. Encoding and decoding use UTF-8 unless a charset is given, and
 * on failure they log and hand back the input unchanged. Simple pattern checks detect
 * percent-escapes, query strings and http(s) addresses. validateDynamicUrl builds on
 * isValidHttpUrl and also rejects addresses whose last path segment has a static-resource
 * extension. getDomainByLevel keeps only the last few labels of a host name.
 */
package com.calbedor.idm.util;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * URL编解码与校验
 */
public class UrlUtil {

	private static final Logger LOG = Logger.getLogger(UrlUtil.class);

	private static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * Used with find(), so a single escape anywhere in the string is enough to count as encoded.
	 */
	private static final Pattern ENCODED = Pattern.compile("%[0-9A-Fa-f]{2}");

	/**
	 * Checks only the dotted-quad shape; an octet such as 999 still matches.
	 */
	private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

	/** 静态资源的扩展名 */
	private static final String STATIC_SUFFIXES = ",html,htm,shtml,xhtml,txt,xml,js,css,jpg,jpeg,gif,png,bmp,ico,swf,pdf,zip,rar,";

	public static String encode(String str) {
		return encode(str, DEFAULT_CHARSET);
	}

	public static String encode(String str, String charset) {
		if (str == null) {
			return null;
		}
		try {
			return URLEncoder.encode(str, charset);
		} catch (Exception e) {
			LOG.error("fail to encode [" + str + "] by " + charset, e);
			// Returning the raw input on failure, such as an unsupported charset, means callers
			// cannot tell encoded output from the original string.
			return str;
		}
	}

	public static String decode(String str) {
		return decode(str, DEFAULT_CHARSET);
	}

	/** 无法解码时原样返回 */
	public static String decode(String str, String charset) {
		if (str == null) {
			return null;
		}
		try {
			return URLDecoder.decode(str, charset);
		} catch (Exception e) {
			LOG.warn("fail to decode [" + str + "] by " + charset + ": " + e);
			return str;
		}
	}

	/** 含有%XX形式的编码字符 */
	public static boolean isUrlEncoded(String str) {
		return str != null && ENCODED.matcher(str).find();
	}

	public static boolean isUrlWithParam(String url) {
		return url != null && url.indexOf('?') >= 0;
	}

	public static boolean isValidHttpUrl(String url) {
		if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
			return false;
		}
		try {
			return new URL(url).getHost().length() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/** 合法的http(s)地址, 且不指向静态资源 */
	public static boolean validateDynamicUrl(String url) {
		if (!isValidHttpUrl(url)) {
			return false;
		}
		String path = null;
		try {
			path = new URL(url).getPath();
		} catch (Exception e) {
			return false;
		}
		// Takes the segment after the last slash: "/a/b.JSP" gives "b.JSP", and "/" or an empty
		// path gives "".
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// A name without a dot counts as dynamic. Otherwise the extension is lowercased and looked
		// up, so "index.HTML" finds ",html," and returns false.
		return dot < 0 || STATIC_SUFFIXES.indexOf(',' + name.substring(dot + 1).toLowerCase() + ',') < 0;
	}

	/**
	 * 取主机名的后level级域名, 如getDomainByLevel("a.b.example.com", 2)为"example.com"; IP地址或级数不足时原样返回
	 */
	public static String getDomainByLevel(String host, int level) {
		if (host == null || level <= 0 || IPV4.matcher(host).matches()) {
			return host;
		}
		// Walks left one dot per level from the end. For "a.b.example.com" at level 2, the dots
		// are found at 11 and then 3, so substring(4) is "example.com". If the host has fewer dots
		// than levels, it is returned unchanged.
		int pos = host.length();
		for (int i = 0; i < level; i++) {
			pos = host.lastIndexOf('.', pos - 1);
			if (pos < 0) {
				return host;
			}
		}
		return host.substring(pos + 1);
	}
}
