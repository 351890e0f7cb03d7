// Stand-in for the maker's library (com.calbedor.dev4): delegates to com.calbedor.idm.util.Base64Util.
// Holds only the members the project calls.
package com.calbedor.dev4.jdk16.utils;

public class Base64Util {

	public static String encode(String str) {
		return com.calbedor.idm.util.Base64Util.encode(str);
	}

	public static String decode(String str) {
		return com.calbedor.idm.util.Base64Util.decode(str);
	}
}
