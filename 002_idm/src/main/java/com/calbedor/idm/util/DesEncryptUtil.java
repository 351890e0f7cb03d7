/*
 * Encrypts bytes with DES into lowercase hex text and decrypts such hex back to a UTF-8 string,
 * using a built-in key when none is given. Both directions go through doFinal, which builds a
 * fresh cipher on each call, so the methods share no state. Decrypting needs the same key that was
 * used to encrypt.
 */
package com.calbedor.idm.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * DES加解密(DES/ECB/PKCS5Padding), 密文以十六进制字符串表示. 密钥取其UTF-8字节的前8个(不足补0).
 */
public class DesEncryptUtil {
	/** 未指定密钥时使用的默认密钥 */
	private static final String DEFAULT_KEY = "idsDesKey";

	public static String encryptToHex(byte[] data) {
		return encryptToHex(data, DEFAULT_KEY);
	}

	public static String encryptToHex(byte[] data, String key) {
		// PKCS5 padding rounds the input up to the next multiple of 8 bytes and hex doubles that,
		// so 5 bytes give 16 characters and 8 bytes give 32.
		return new String(Hex.encodeHex(doFinal(Cipher.ENCRYPT_MODE, data, key)));
	}

	public static String decrypt(String hex) {
		return decrypt(hex, DEFAULT_KEY);
	}

	/**
	 * 解密十六进制密文, 明文按UTF-8还原为字符串
	 */
	public static String decrypt(String hex, String key) {
		try {
			// Odd-length or non-hex input becomes IllegalArgumentException, while a wrong key or
			// corrupted cipher text fails inside doFinal as IllegalStateException.
			return new String(doFinal(Cipher.DECRYPT_MODE, Hex.decodeHex(hex.toCharArray()), key), "UTF-8");
		} catch (DecoderException e) {
			throw new IllegalArgumentException("not a hex string: " + hex, e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] doFinal(int mode, byte[] data, String key) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(
					new DESKeySpec(Arrays.copyOf(key.getBytes("UTF-8"), 8))));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("DES " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " failed", e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
