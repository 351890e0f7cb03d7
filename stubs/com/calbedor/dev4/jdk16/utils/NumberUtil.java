// Stand-in for the maker's library (com.calbedor.dev4): lenient number parsing (bad input gives 0 or the
// default). Holds only the members the project calls.
package com.calbedor.dev4.jdk16.utils;

public class NumberUtil {

	public static int parseInt(String str) {
		return com.calbedor.idm.util.StringHelper.parseInt(str);
	}

	public static long parseLong(String str) {
		return parseLong(str, 0L);
	}

	public static long parseLong(String str, long defValue) {
		try {
			return Long.parseLong(str.trim());
		} catch (RuntimeException e) {
			return defValue;
		}
	}
}
