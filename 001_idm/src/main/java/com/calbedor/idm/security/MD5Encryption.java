/*
 * Encodes a string as the MD5 hash of its bytes, turned into text by StringHelper.toString; null
 * input gives an empty string.
 */
package com.calbedor.idm.security;

import com.calbedor.idm.util.StringHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

/**
 * MD5算法实现加密处理
 * 
 */
public class MD5Encryption extends AbstractDataEncryption {
	private static final Logger logger = Logger
			.getLogger(MD5Encryption.class);

	/**
	 * @see com.calbedor.idm.system.security.IDataEncryption#encrypt(java.lang.String)
	 */
	public String encrypt(String data) {
		if (data == null)
			return "";
		return getDigest(data);
	}

	private byte[] getDigestBytes(byte[] bytes) {
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			logger.error("", e);
			return null;
		}
		messageDigest.update(bytes);
		return messageDigest.digest();
	}

	protected String getDigest(String str) {
		// getBytes uses the platform default charset, so non-ASCII input can hash differently on
		// differently configured machines; the byte array is null if the runtime lacks MD5.
		String digest = StringHelper.toString(getDigestBytes(str.getBytes()));
		return digest ;
	}

}
