// Stand-in for the maker's library (com.calbedor.dev4): string helpers; each delegates to the project's
// com.calbedor.idm.util.StringHelper. Holds only the members the project calls.
package com.calbedor.dev4.jdk16.utils;

public class StringHelper {

	public static boolean isEmpty(String str) {
		return com.calbedor.idm.util.StringHelper.isEmpty(str);
	}

	public static boolean isNotEmpty(String str) {
		return com.calbedor.idm.util.StringHelper.isNotEmpty(str);
	}

	public static String avoidNull(String str) {
		return com.calbedor.idm.util.StringHelper.avoidNull(str);
	}

	public static String adjustLength(String str, int maxLength) {
		return com.calbedor.idm.util.StringHelper.adjustLength(str, maxLength);
	}

	public static int parseInt(String str) {
		return com.calbedor.idm.util.StringHelper.parseInt(str);
	}

	public static String[] split(String str, String delim) {
		return com.calbedor.idm.util.StringHelper.split(str, delim);
	}

	/** replaces every occurrence of the literal text oldStr */
	public static String replaceAll(String str, String oldStr, String newStr) {
		return com.calbedor.idm.util.StringHelper.replaceStr(str, oldStr, newStr);
	}

	public static String substring(String str, String begin, String end) {
		return com.calbedor.idm.util.StringHelper.substringByFirstOccurance(str, begin, end);
	}
}
