// Stand-in for the maker's library (com.calbedor.dev4): delegates to com.calbedor.idm.util.UrlUtil.
// Holds only the members the project calls.
package com.calbedor.dev4.jdk16.utils;

public class UrlUtil {

	public static String encode(String str, String encoding) {
		return com.calbedor.idm.util.UrlUtil.encode(str, encoding);
	}
}
