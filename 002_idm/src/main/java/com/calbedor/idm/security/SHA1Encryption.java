/*
 * Upper-cases the parent's SHA-1 hex digest and passes null through unchanged.
 */
package com.calbedor.idm.security;

/**
 * SHA1摘要, 十六进制大写
 */
public class SHA1Encryption extends SHA1EncryptionNotToUpper {

	public String encrypt(String data) {
		String digest = super.encrypt(data);
		return digest == null ? null : digest.toUpperCase();
	}
}
