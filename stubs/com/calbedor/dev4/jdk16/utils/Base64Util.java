// Stand-in for the maker's library (com.calbedor.dev4): Base64 of UTF-8 text; delegates to
// com.calbedor.idm.util.Base64Util.
// Holds only the members the project calls.
package com.calbedor.dev4.jdk16.utils;

public class Base64Util {

	public static String encode(String str) {
		return com.calbedor.idm.util.Base64Util.encode(str);
	}

	public static String encode(byte[] data) {
		return com.calbedor.idm.util.Base64Util.encode(data);
	}

	/** UTF-8 text, not XSS-filtered (callers decode JSON records and escape HTML themselves) */
	public static String decode(String str) {
		return com.calbedor.idm.util.Base64Util.decodeWithoutFilterXSS(str, "UTF-8");
	}
}
