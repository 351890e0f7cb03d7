/*
 * Takes the SHA-1 digest of a string's bytes in the platform default charset. encrypt returns it
 * as 40 lowercase hex characters. encryptAndCutEqualAtTheEnd returns the first 27 characters of
 * its Base64 form.
 */
package com.calbedor.idm.security;

import com.calbedor.idm.util.Base64Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

public class SHA1EncryptionNotToUpper extends AbstractDataEncryption {

	private static final Logger logger = Logger
			.getLogger(SHA1EncryptionNotToUpper.class);

	/**
	 * 返回Base64编码摘要的前27个字符
	 */
	public String encryptAndCutEqualAtTheEnd(String data) {
		// Null or empty input gives "", unlike encrypt, which hashes an empty string.
		if (data == null || data.length() == 0) {
			return "";
		}
		return getBase64DigestStr(data);
	}

	/**
	 * 获取摘要的byte数组
	 * 
	 * @param data
	 *            永远不会对空数据计算摘要。
	 * @return 需要对返回数据作null类型检查,若为null,则表示调用进行异常。
	 */
	private byte[] getDigestBytes(byte[] data) {
		MessageDigest sha = null;
		try {
			sha = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			logger.error("", e);
			return null;
		}
		sha.update(data);
		return sha.digest();
	}

	private String getBase64DigestStr(String data) {
		// A 20-byte digest is 28 Base64 characters ending in one '='; keeping 27 drops that
		// padding.
		return Base64Util.encode(getDigestBytes(data.getBytes())).substring(0,
				27);
	}

	public String encrypt(String data) {
		if (data == null) {
			return data;
		}
		// getBytes() uses the default charset, so non-ASCII input can hash differently on JVMs
		// whose default encodings differ.
		return bytes2Hex(getDigestBytes(data.getBytes()));
	}

	/**
	 * 
	 * @param bts
	 * 四个二进制数字（0000-1111）可以表示一个16进制数(1个字节是8个二进制数字即8位二进制)
	 */
	private String bytes2Hex(byte[] bts) {
		// 长度理论值为bts.length*2
		String des = "";
		String tmp = null;

		for (int i = 0; i < bts.length; i++) {
			
			// The & 0xFF mask turns a signed byte into 0..255, e.g. -1 becomes "ff" rather than
			// "ffffffff".
			tmp = (Integer.toHexString(bts[i] & 0xFF));
			// Single-digit values are padded, e.g. 0x0a gives "a", which becomes "0a", so every
			// byte is two characters.
			if (tmp.length() == 1) {
				des += "0";
			}
			des += tmp;
		}
		return des;

	}

	public String getAlgorithmName() {
		return "[SHA1]";
	}

}
