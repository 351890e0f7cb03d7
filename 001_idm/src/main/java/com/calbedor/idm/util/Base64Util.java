/*
 * Base64 encoding and decoding built on java.util.Base64, with UTF-8 as the default charset.
 * Decoding runs decodeBytes, then decodeWithoutFilterXSS to turn bytes into text, then decode,
 * which adds StringHelper.filterXSS. Charset and format failures are logged and returned as null
 * instead of thrown.
 */
package com.calbedor.idm.util;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

import org.apache.log4j.Logger;

/**
 * Base64编解码. decode系列方法对解码结果做XSS过滤, decodeWithoutFilterXSS不过滤.
 */
public class Base64Util {

	private static final Logger LOG = Logger.getLogger(Base64Util.class);

	private static final String DEFAULT_CHARSET = "UTF-8";

	public static String encode(byte[] data) {
		// Null input gives null here, while encode(String, String) gives an empty string for null.
		return data == null ? null : Base64.getEncoder().encodeToString(data);
	}

	public static String encode(String str) {
		return encode(str, DEFAULT_CHARSET);
	}

	/** null编码为空串: 结果常直接作请求参数或头的值 */
	public static String encode(String str, String charset) {
		if (str == null) {
			return "";
		}
		try {
			return encode(str.getBytes(charset));
		} catch (UnsupportedEncodingException e) {
			LOG.error("unsupported charset: " + charset, e);
			return null;
		}
	}

	/** 无法解码时返回null */
	public static byte[] decodeBytes(String str) {
		if (str == null) {
			return null;
		}
		try {
			// The input is trimmed first, and the MIME decoder accepts line breaks inside the
			// text. For example, "YWJj" decodes to the bytes of abc.
			return Base64.getMimeDecoder().decode(str.trim());
		} catch (IllegalArgumentException e) {
			LOG.warn("fail to decode base64 string [" + str + "]: " + e);
			return null;
		}
	}

	public static byte[] decodeBase64(byte[] data) {
		return data == null ? null : decodeBytes(new String(data));
	}

	public static String decode(String str) {
		return decode(str, DEFAULT_CHARSET);
	}

	public static String decode(String str, String charset) {
		return StringHelper.filterXSS(decodeWithoutFilterXSS(str, charset));
	}

	public static String decodeWithoutFilterXSS(String str, String charset) {
		byte[] bytes = decodeBytes(str);
		if (bytes == null) {
			return null;
		}
		try {
			return new String(bytes, charset);
		} catch (UnsupportedEncodingException e) {
			LOG.error("unsupported charset: " + charset, e);
			return null;
		}
	}
}
