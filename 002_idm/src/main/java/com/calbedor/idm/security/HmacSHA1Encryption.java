/*
 * Computes an HMAC-SHA1 of the plaintext, using the salt's UTF-8 bytes as the key, and returns the
 * MAC as Base64. Input is checked in order: a null item or a missing salt gives null, and empty
 * plaintext gives an empty string.
 */
package com.calbedor.idm.security;

import com.calbedor.dev4.jdk16.utils.Base64Util;
import com.calbedor.idm.util.StringHelper;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public class HmacSHA1Encryption extends AbstractDataEncryption {
	private static final String ENCODE = "utf-8";
	private static final Logger logger = Logger
			.getLogger(HmacSHA1Encryption.class);

	public String encrypt(EncryptedItem encryptedItem) {
		if (encryptedItem == null){
			logger.error("get encryptedItem is null!");
			return null;
		}
		// The salt is checked before the plaintext, so an empty salt together with empty text
		// returns null, not "".
		if (StringHelper.isEmpty(encryptedItem.getSalt())) {
			logger.error(new StringBuilder("get salt[").append(encryptedItem.getSalt()).append("] is empty!").toString());
			return null;
		}
		String plainText = encryptedItem.getPlainText();
		if (StringHelper.isEmpty(plainText)){
			logger.error(new StringBuilder("get plainText[").append(plainText).append("] is empty!").toString());
			return "";
		}
		String salt = encryptedItem.getSalt();
		byte[] encryptByteArray = encryptToBytes(plainText,salt);
		return Base64Util.encode(encryptByteArray);
	}

	private byte[] encryptToBytes(String plainText, String salt) {
		byte[] encryptByteArray = null;
		try {
			SecretKey key = null;
			byte[] keyBytes = salt.getBytes(ENCODE);
			// The key is the salt's UTF-8 bytes, and the plaintext is encoded the same way, so the
			// same salt and text always give the same MAC.
			key = new SecretKeySpec(keyBytes, "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(key);
			byte[] text = plainText.getBytes(ENCODE);
			encryptByteArray = mac.doFinal(text);
		} catch (InvalidKeyException e) {
			// Each listed exception is logged and the byte array stays null.
			logger.error("run error while encrypt: ",e);
		} catch (UnsupportedEncodingException e) {
			logger.error("run error while encrypt: ",e);
		} catch (NoSuchAlgorithmException e) {
			logger.error("run error while encrypt: ",e);
		} catch (IllegalStateException e) {
			logger.error("run error while encrypt: ",e);
		}

		return encryptByteArray;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.security.IDataEncryption#getAlgorithmName()
	 */
	public String getAlgorithmName() {
		return "HmacSHA1";
	}

}
