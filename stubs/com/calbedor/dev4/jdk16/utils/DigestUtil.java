// Stand-in for the maker's library (com.calbedor.dev4): message digests.
// Holds only the members the project calls.
package com.calbedor.dev4.jdk16.utils;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.digest.DigestUtils;

public class DigestUtil {

	/** MD5 of the text's bytes in the given charset, as 32 lower-case hex digits */
	public static String md5Hex(String text, String charset) {
		try {
			return DigestUtils.md5Hex(text.getBytes(charset));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
