/*
 * Encodes a string as the Base64 text of its SHA-1 hash, taken over its bytes in the platform
 * default charset; null or empty input gives an empty string.
 */
package com.calbedor.idm.security;

import com.calbedor.idm.util.Base64Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

/**
 * sha1 base64 加密算法
 * 
 * 
 *
 */
public class SHA1Base64Encryption extends AbstractDataEncryption {
	private static final Logger logger = Logger
	.getLogger(SHA1Base64Encryption.class);

	/**
	 * @see com.calbedor.idm.system.security.IDataEncryption#encrypt(java.lang.String)
	 */
	public String encrypt(String data) {
		if (data == null ||data.length()==0)
			return "";
		return getBase64DigestStr(data);
	}

	private byte[] getDigestBytes(byte[] bytes) {
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			logger.error("", e);
			return null;
		}
		messageDigest.update(bytes);
		return messageDigest.digest();
	}

	private String getBase64DigestStr(String str) {
		// SHA-1 gives 20 bytes, which standard Base64 writes as 28 characters ending in one '='
		// pad; keeping the first 27 drops that pad. encrypt2 below keeps the full encoding and
		// hashes an empty string instead of returning it.
		String digest = Base64Util.encode(getDigestBytes(str.getBytes())).substring(0,27);
		return digest ;
	}
	
	public String encrypt2(String data) {
		if (data == null)
			return data;
		return  Base64Util.encode(getDigestBytes(data.getBytes()));
	}

}
