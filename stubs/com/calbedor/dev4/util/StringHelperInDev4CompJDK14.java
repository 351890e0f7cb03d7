// Stand-in for the maker's library (com.calbedor.dev4): delegates to com.calbedor.idm.util.StringHelper.
// Holds only the members the project calls.
package com.calbedor.dev4.util;

import java.util.Set;

public class StringHelperInDev4CompJDK14 {

	public static String[] split(String str, String delim) {
		return com.calbedor.idm.util.StringHelper.split(str, delim);
	}

	public static Set StringArrayToSet(String[] array) {
		return com.calbedor.idm.util.StringHelper.StringArrayToSet(array);
	}
}
