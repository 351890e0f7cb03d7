/*
 * Reversible encryption helpers: encrypt turns the text's UTF-8 bytes into hex ciphertext via
 * DesEncryptUtil, and decrypt reverses it. Null and empty strings are returned as given.
 */
package com.calbedor.idm.security.encrypt;

import com.calbedor.idm.util.DesEncryptUtil;

import java.io.UnsupportedEncodingException;

/**
 * 可逆加密(DES, 十六进制密文), 用于需要还原明文的密码
 */
public class ReversibleEncryptUtil {

	public static String encrypt(String plainText) {
		if (plainText == null || plainText.length() == 0)
			return plainText;
		try {
			return DesEncryptUtil.encryptToHex(plainText.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// The JVM always supports UTF-8, so this wrapper is not expected to be reached.
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String encrypted) {
		if (encrypted == null || encrypted.length() == 0)
			return encrypted;
		return DesEncryptUtil.decrypt(encrypted);
	}
}
