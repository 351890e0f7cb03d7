/*
 * Implements IDataSecurity with a key pair deserialized from the classpath resource /ca.key when
 * the object is built. sign and verifySign encode text as ISO8859-1 and sign or check it through
 * KeyPairUtil with the private or public key. digest applies HmacMD5 under an in-memory key shared
 * by all instances. encrypt and decrypt use no key: encrypt appends the length and reverses, and
 * decrypt undoes both steps.
 */
package com.calbedor.idm.security;

import com.calbedor.idm.util.EnvUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

import org.apache.log4j.Logger;

public class DefaultDataSecurity implements IDataSecurity {

	/**
	 * Null if /ca.key exists but cannot be deserialized, because loadKeyPair then returns null
	 * instead of throwing; getPublicKey and getPrivateKey pass that null on.
	 */
	private KeyPair sysKeyPair;
	private static final String KEY_FILE = "/ca.key";
	/**
	 * Random and never stored, so the same input yields the same digest only while this class
	 * stays loaded.
	 */
	private static SecretKey digestKey;
	private final static Logger logger = Logger
			.getLogger(DefaultDataSecurity.class);

	public DefaultDataSecurity() {
		super();

		try {
			// KeyPairUtil.loadKeyPair throws only for a null stream, so only a missing resource
			// reaches this catch.
			sysKeyPair = KeyPairUtil.loadKeyPair(getClass().getResourceAsStream(
					KEY_FILE));
		} catch (RuntimeException e) {
			logger.error("没有在classpath中找到KeyPair文件, 无法进行验证!");
			logger.error(EnvUtil.getClasspaths());
			throw new RuntimeException("没有在classpath中找到KeyPair文件, 无法进行验证!");
		}
	}

	/**
	 * @see com.calbedor.idm.system.security.IDataSecurity#verifySign(java.lang.String,
	 *      java.lang.String)
	 */
	public boolean verifySign(String data, String signs) {
		if ((data == null) || (signs == null))
			throw new RuntimeException("参数为null!");

		boolean verifyOk = false;
		try {
			// Signer and verifier must encode text the same way. Any runtime error or failed check
			// ends as false with a warning, not an exception.
			verifyOk = KeyPairUtil.verifySignature(getPublicKey(), data
					.getBytes("ISO8859-1"), StringHelper.toBytes(signs));
		} catch (RuntimeException rte) {
			logger.warn("fail!data=" + data + ", sign=" + signs, rte);
		} catch (UnsupportedEncodingException e) {
			logger.warn("encoding ISO8859-1 is not support!", e);
		}
		if (!verifyOk) {
			logger.warn("data=" + data + ", sign=" + signs + ", verifyOk=false!");
		}
		return verifyOk;
	}

	/**
	 * @see com.calbedor.idm.system.security.IDataSecurity#sign(java.lang.String)
	 */
	public String sign(String data) {
		if (data == null)
			throw new RuntimeException("参数为null!");

		String sign = null;
		try {
			byte[] signs = KeyPairUtil.createSignature(getPrivateKey(), data
					.getBytes("ISO8859-1"));

			sign = StringHelper.toString(signs);
		} catch (UnsupportedEncodingException e) {
			logger.warn("encoding ISO8859-1 is not support!", e);
		}

		if (logger.isDebugEnabled())
			logger.debug("data=" + data + ", sign=" + sign);

		return sign;
	}

	/**
	 * @see com.calbedor.idm.system.security.IDataSecurity#encrypt(java.lang.String)
	 */
	public String encrypt(String data) {
		// For "abc" the string passed to reverse is "abc3". A null input throws
		// NullPointerException.
		data += data.length();

		return StringHelper.reverse(data);
	}

	/**
	 * @see com.calbedor.idm.system.security.IDataSecurity#decrypt(java.lang.String)
	 */
	public String decrypt(String encryptedData) {
		// A 10-character input becomes 12 characters with the two-digit suffix "10", so 12 is the
		// shortest length with two leading digits to drop; "abc" becomes 4 characters and loses
		// one.
		if (encryptedData.length() >= 12) {
			return StringHelper.reverse(encryptedData.substring(2));
		} else {
			return StringHelper.reverse(encryptedData.substring(1));
		}
	}

	/**
	 * @see com.calbedor.idm.system.security.IDataSecurity#digest(java.lang.String)
	 */

	public String digest(String data) {

		if (logger.isDebugEnabled())
			logger.debug("[encrypt]" + data);

		byte[] bytes = digestToBytes(data);
		return StringHelper.toString(bytes);
	}

	void createKey() {
	}

	void loadKey() {
	}

	byte[] digestToBytes(String origin) {
		// HmacMD5摘要, 失败时回传原始字节
		try {
			SecretKey key;
			// The class lock keeps concurrent first calls from generating two different keys.
			synchronized (DefaultDataSecurity.class) {
				if (digestKey == null) {
					KeyGenerator keyGen = KeyGenerator.getInstance("HmacMD5");
					digestKey = keyGen.generateKey();
				}
				key = digestKey;
			}
			Mac mac = Mac.getInstance(key.getAlgorithm());
			mac.init(key);
			byte[] utf8 = origin.getBytes("UTF8");
			byte[] digest = mac.doFinal(utf8);
			return digest;
		} catch (InvalidKeyException e) {
			// Default charset here, unlike the UTF-8 used for the MAC.
			return origin.getBytes();
		} catch (NoSuchAlgorithmException nsae) {
			return origin.getBytes();
		} catch (UnsupportedEncodingException uee) {
			return origin.getBytes();
		}
	}

	PublicKey getPublicKey() {
		return (sysKeyPair == null) ? null : sysKeyPair.getPublic();
	}

	PrivateKey getPrivateKey() {
		return (sysKeyPair == null) ? null : sysKeyPair.getPrivate();
	}

	boolean createAndStoreKey(OutputStream out) {
		KeyPair keyPair = null;
		try {
			keyPair = KeyPairUtil.createKeyPair();
		} catch (NoSuchAlgorithmException e) {
			logger.error("创建密钥对失败!", e);
			return false;
		}
		
		return KeyPairUtil.storeKeyPair(keyPair,out);
	}
}
