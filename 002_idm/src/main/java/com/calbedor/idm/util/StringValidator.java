/*
 * Static checks on input strings: a length window plus a ban on the characters < > ' " \ ;,
 * detection of full-width punctuation, and whole-string regex matches for database identifiers and
 * e-mail addresses. The one-argument and allow-empty variants both delegate to the three-argument
 * basicValidate and differ only in the length bounds they pass.
 */
package com.calbedor.idm.util;

import java.util.regex.Pattern;

/**
 * 字符串的基本校验
 */
public class StringValidator {
	/** 基本校验不允许出现的字符 */
	private static final String ILLEGAL_CHARS = "<>'\"\\;";
	private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	private static final Pattern DB_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,29}");

	/**
	 * 非空且不含特殊字符 &lt; &gt; ' " \ ;
	 */
	public static boolean basicValidate(String str) {
		return basicValidate(str, 1, Integer.MAX_VALUE);
	}

	/**
	 * 长度介于[minLen, maxLen]之间且不含特殊字符; null视为空串
	 */
	public static boolean basicValidate(String str, int minLen, int maxLen) {
		if (str == null)
			str = "";
		if (str.length() < minLen || str.length() > maxLen)
			return false;
		for (int i = 0; i < str.length(); i++) {
			if (ILLEGAL_CHARS.indexOf(str.charAt(i)) >= 0)
				return false;
		}
		return true;
	}

	public static boolean basicValidateAllowEmpty(String str, int maxLen) {
		return basicValidate(str, 0, maxLen);
	}

	/**
	 * 是否含有全角空格、全角符号或中文标点
	 */
	public static boolean hasFullAngleSpecialCharacter(String str) {
		if (str == null)
			return false;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// U+3000 to U+303F is the CJK symbols and punctuation block, including the ideographic
			// space; in U+FF01 to U+FF65, full-width letters and digits such as Ａ or ５ are exempt,
			// so only symbols count.
			if ((c >= '\u3000' && c <= '\u303F')
					|| (c >= '\uFF01' && c <= '\uFF65' && !Character.isLetterOrDigit(c)))
				return true;
		}
		return false;
	}

	/**
	 * 数据库表名/字段名: 字母开头, 由字母、数字、下划线组成, 不超过30个字符
	 */
	public static boolean isValidDBName(String name) {
		return name != null && DB_NAME.matcher(name).matches();
	}

	public static boolean isValidEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
