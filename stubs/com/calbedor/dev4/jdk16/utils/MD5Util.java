// Stand-in for the maker's library (com.calbedor.dev4): MD5 digest in hex, as the project's MD5Encryption.
// Holds only the members the project calls.
package com.calbedor.dev4.jdk16.utils;

import com.calbedor.idm.security.MD5Encryption;

public class MD5Util {

	public static String encrypt(String data) {
		return new MD5Encryption().encrypt(data);
	}
}
