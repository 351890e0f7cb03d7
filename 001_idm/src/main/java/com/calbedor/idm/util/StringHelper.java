/*
 * Null-tolerant string utilities shared by the other helpers: blank tests and defaults, bounded
 * substrings, literal splitting and joining, lenient number and boolean parsing, hex and key=value
 * conversions, random codes, and HTML or XML escaping. Most methods return null or a default on
 * null input instead of throwing. split is the base of splitAndTrim, splitToList and String2Map,
 * so its rules carry over to them: empty tokens are dropped and blank input gives null.
 */
package com.calbedor.idm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 字符串处理工具类
 */
public class StringHelper {

	/**
	 * One shared SecureRandom serves all the random-code methods.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private static final String LOWERS = "abcdefghijklmnopqrstuvwxyz";

	private static final String DIGITS = "0123456789";

	/** null或仅含空白时为空 */
	public static boolean isEmpty(String str) {
		// Whitespace-only text counts as empty, so avoidEmpty(" ", d) returns d.
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static String avoidNull(String str) {
		return str == null ? "" : str;
	}

	public static String avoidEmpty(String str, String defValue) {
		return isEmpty(str) ? defValue : str;
	}

	public static String trim(String str) {
		return str == null ? null : str.trim();
	}

	/** 超过最大长度时截断 */
	public static String adjustLength(String str, int maxLength) {
		// For example, ("abcdef", 3) gives "abc".
		return (str == null || str.length() <= maxLength) ? str : str.substring(0, maxLength);
	}

	/** 越界的下标被调整到字符串范围内 */
	public static String substring(String str, int begin, int end) {
		if (str == null) {
			return null;
		}
		begin = Math.max(0, begin);
		end = Math.min(str.length(), end);
		// ("abc", -2, 100) is clamped to 0..3 and gives "abc"; ("abc", 2, 1) gives "" instead of
		// throwing.
		return begin >= end ? "" : str.substring(begin, end);
	}

	/**
	 * 取第一次出现的start之后、其后第一次出现的end之前的部分; end为空时取到末尾; 找不到时返回null
	 */
	public static String substringByFirstOccurance(String str, String start, String end) {
		if (str == null || start == null) {
			return null;
		}
		int pos = str.indexOf(start);
		if (pos < 0) {
			return null;
		}
		// The search for end starts after start, so ("a[b]c[d]", "[", "]") gives "b".
		pos += start.length();
		if (end == null || end.length() == 0) {
			return str.substring(pos);
		}
		int endPos = str.indexOf(end, pos);
		return endPos < 0 ? null : str.substring(pos, endPos);
	}

	/** 不使用正则的全部替换 */
	public static String replaceStr(String str, String oldStr, String newStr) {
		// An empty oldStr is passed back unchanged, because String.replace would insert newStr
		// between every character. A null newStr deletes the matches.
		if (str == null || oldStr == null || oldStr.length() == 0) {
			return str;
		}
		return str.replace(oldStr, newStr == null ? "" : newStr);
	}

	public static String reverse(String str) {
		return str == null ? null : new StringBuilder(str).reverse().toString();
	}

	/**
	 * 按分隔串(非正则)拆分, 丢弃空串; 输入为空时返回null
	 */
	public static String[] split(String str, String separator) {
		if (isEmpty(str)) {
			return null;
		}
		List<String> result = new ArrayList<String>();
		int pos = 0;
		int next;
		// The length test keeps an empty separator from matching forever; with such a separator
		// the whole string becomes one token. Empty tokens are skipped, so "a,,b," gives ["a",
		// "b"].
		while ((next = str.indexOf(separator, pos)) >= 0 && separator.length() > 0) {
			addNotEmpty(result, str.substring(pos, next));
			pos = next + separator.length();
		}
		addNotEmpty(result, str.substring(pos));
		return result.toArray(new String[result.size()]);
	}

	private static void addNotEmpty(List<String> list, String token) {
		if (token.length() > 0) {
			list.add(token);
		}
	}

	/** 拆分并去掉每项两端空白, 丢弃空项; 输入为空时返回null */
	public static String[] splitAndTrim(String str, String separator) {
		String[] tokens = split(str, separator);
		if (tokens == null) {
			return null;
		}
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < tokens.length; i++) {
			// Trimming happens before the emptiness test, so "a, ,b" yields ["a", "b"].
			addNotEmpty(result, tokens[i].trim());
		}
		return result.toArray(new String[result.size()]);
	}

	public static List splitToList(String str, String separator) {
		return StringArrayToList(split(str, separator));
	}

	public static List StringArrayToList(String[] array) {
		// A new ArrayList is made so the result can grow, unlike the fixed-size Arrays.asList
		// view; null gives an empty list.
		return array == null ? new ArrayList() : new ArrayList(Arrays.asList(array));
	}

	public static Set StringArrayToSet(String[] array) {
		// LinkedHashSet keeps the first-seen order and drops duplicates; null gives an empty set.
		return array == null ? new LinkedHashSet() : new LinkedHashSet(Arrays.asList(array));
	}

	public static boolean isStringArrayEmpty(String[] array) {
		return array == null || array.length == 0;
	}

	public static String[] mergeArrary(String[] first, String[] second) {
		if (first == null) {
			// When one side is null, the other array itself is returned, not a copy.
			return second;
		}
		if (second == null) {
			return first;
		}
		// copyOf pads the first array with nulls up to the total length, and then the second array
		// fills that tail.
		String[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/** 字节数组转为小写十六进制串 */
	public static String toString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// The high nibble is masked after the shift to drop sign extension. Byte 0xA0 is -96,
			// and (-96 >> 4) & 0xF is 10, which gives "a" and then "0".
			sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16)).append(Character.forDigit(bytes[i] & 0xF, 16));
		}
		return sb.toString();
	}

	/** toString(byte[])的逆操作 */
	public static byte[] toBytes(String hex) {
		if (hex == null) {
			return null;
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Each two-character pair is parsed as base 16 and cast, so "a0" gives 160, stored as
			// -96. Non-hex text throws NumberFormatException.
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	public static String toString(Object[] array) {
		return toString(array, true, ", ");
	}

	public static String toString(Object[] array, boolean withBracket) {
		return toString(array, withBracket, ",");
	}

	public static String toString(Object[] array, String separator) {
		return toString(array, false, separator);
	}

	/**
	 * 用分隔符连接数组各项; withBracket为true时两端加方括号(用于日志)
	 */
	public static String toString(Object[] array, boolean withBracket, String separator) {
		if (array == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(array[i]);
		}
		// [1, 2] with brackets and ", " gives "[1, 2]"; null elements print as "null".
		return withBracket ? sb.insert(0, '[').append(']').toString() : sb.toString();
	}

	/** 非法输入返回0 */
	public static int parseInt(String str) {
		return parseInt(str, 0);
	}

	public static int parseInt(String str, int defValue) {
		try {
			// trim lets " 7 " parse. Null, blank, decimal or out-of-range text all land in the
			// catch.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return defValue;
		}
	}

	/** 不能解析(含null)时为-1, 调用者以-1表示未给出 */
	public static long parseLong(String str) {
		try {
			return Long.parseLong(str.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	public static boolean parseBoolean(String str) {
		if (str == null) {
			return false;
		}
		str = str.trim();
		// Only true, yes, y (in any case) and 1 are true. Everything else, including "on", is
		// false.
		return "true".equalsIgnoreCase(str) || "yes".equalsIgnoreCase(str) || "y".equalsIgnoreCase(str) || "1".equals(str);
	}

	public static String parseIntAsStringUsingFormat(int value, String format) {
		return new DecimalFormat(format).format(value);
	}

	/** 以"&"和"="解析 */
	public static Map String2Map(String str) {
		return String2Map(str, "&", "=");
	}

	/**
	 * 解析"k1=v1&k2=v2"形式的串(分隔串非正则), 只按每项第一个内分隔串切分, 无内分隔串的项忽略; 输入为null时返回null
	 */
	public static Map String2Map(String str, String outerSeparator, String innerSeparator) {
		if (str == null) {
			return null;
		}
		Map result = new Hashtable();
		String[] pairs = split(str, outerSeparator);
		for (int i = 0; pairs != null && i < pairs.length; i++) {
			int pos = pairs[i].indexOf(innerSeparator);
			// pos > 0 requires a non-empty key, so "=v" and "k" are skipped. Splitting at the
			// first separator keeps "k=a=b" as k mapped to "a=b", and a later duplicate key
			// overwrites an earlier one.
			if (pos > 0) {
				result.put(pairs[i].substring(0, pos), pairs[i].substring(pos + innerSeparator.length()));
			}
		}
		return result;
	}

	/** 转为"k1=v1&k2=v2"形式 */
	public static String Map2String(Map map) {
		if (map == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			// Keys and values are written as they are, without URL encoding, in the map's
			// iteration order.
			sb.append(entry.getKey()).append('=').append(entry.getValue());
			if (it.hasNext()) {
				sb.append('&');
			}
		}
		return sb.toString();
	}

	/**
	 * Reads to the end of the stream but does not close it, so the caller keeps ownership.
	 */
	public static String convertStreamToString(InputStream in, String charset) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		return out.toString(charset);
	}

	/** 去掉查询串中名为paramName的参数 */
	public static String excludeParamInQueryString(String queryString, String paramName) {
		if (queryString == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		String[] params = queryString.split("&");
		for (int i = 0; i < params.length; i++) {
			// Removing "a" from "a=1&ab=2&a&&b=3" gives "ab=2&b=3"; empty segments are dropped
			// too.
			if (params[i].length() == 0 || params[i].equals(paramName) || params[i].startsWith(paramName + "=")) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(params[i]);
		}
		return sb.toString();
	}

	/** 由小写字母和数字组成的随机串 */
	public static String generateRandomCode(int length) {
		return random(LOWERS + DIGITS, length);
	}

	/** 由大小写字母和数字组成的随机串, 不含可用于XSS的字符 */
	public static String generateRandomCodeMixedNoXXS(int length) {
		// The alphabet holds only ASCII letters and digits, so no generated character needs HTML
		// escaping.
		return random(LOWERS + LOWERS.toUpperCase() + DIGITS, length);
	}

	public static String getRandomLower(int length) {
		return random(LOWERS, length);
	}

	public static String getRandomNumber(int length) {
		return random(DIGITS, length);
	}

	private static String random(String chars, int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// nextInt(n) picks each position uniformly from the given alphabet.
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}

	/** 转义HTML特殊字符, 防止XSS */
	static String filterXSS(String str) {
		if (str == null) {
			return null;
		}
		// Package-private; it is reached through RequestUtil.getParameterSafe after trimming.
		return str.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** 转义XML特殊字符, 用于元素文本和属性值 */
	public static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// "&" is replaced first so that the ampersands of the later entities are not escaped
		// again.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
