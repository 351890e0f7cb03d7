/*
 * Generates DSA key pairs, moves them through Java object serialization, and signs or verifies
 * byte arrays with a key whose own algorithm picks the Signature engine. A pair is written either
 * whole, as one KeyPair object on one stream, which is the only form loadKeyPair reads back, or
 * split into PublicKey and PrivateKey objects on two streams. Each method reports failure its own
 * way: loadKeyPair throws only for a null stream and returns null for unreadable data. The
 * single-stream store returns false, the two-stream store rethrows IOException, and
 * createSignature and verifySignature return null and false.
 */
package com.calbedor.idm.security;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import org.apache.log4j.Logger;

/**
 * 创建,存取 PublicKey/PrivateKey 的实现类.
 * 
 */
public class KeyPairUtil {
	private static final Logger logger = Logger.getLogger(KeyPairUtil.class);

	public KeyPairUtil() {
		super();
	}

	/**
	 * 加载KeyPair (InputStream)
	 * 
	 */
	static KeyPair loadKeyPair(InputStream keyPairStream) {
		// DefaultDataSecurity relies on this being a RuntimeException to report a missing /ca.key.
		if (keyPairStream == null) {
			logger.error("指定的输入流=null! 因此无法读取KeyPair!");
			throw new RuntimeException("指定的输入流=null! 因此无法读取KeyPair!");
		}

		ObjectInputStream ois;
		try {
			// 取得公钥和私钥
			ois = new ObjectInputStream(keyPairStream);
		} catch (Exception fe) {
			logger.error("error: ", fe);
			return null;
		}

		try {
			// A stream holding a split PublicKey or PrivateKey fails this cast and yields null.
			KeyPair keyPair = (KeyPair) ois.readObject();
			// Closing the object stream also closes the caller's stream.
			ois.close();

			return keyPair;
		} catch (Exception ce) {
			logger.error("error: ", ce);
			return null;
		}
	}

	/**
	 * 持久KeyPair到指定的 Stream
	 * 
	 */
	static boolean storeKeyPair(KeyPair keyPair, OutputStream out) {
		if (keyPair == null || out == null) {
			logger.warn("keyPair=" + keyPair + ", out=" + out);
			return false;
		}
		
		ObjectOutputStream oos;
		try {
			oos = new ObjectOutputStream(out);
		} catch (FileNotFoundException fe) {
			logger.error("error: ", fe);
			return false;
		} catch (IOException fe) {
			logger.error("error: ", fe);
			return false;
		}

		try {
			oos.writeObject(keyPair);
			// Closing also closes out, so the caller's stream is finished after a successful
			// store.
			oos.close();

			return true;
		} catch (IOException ce) {
			logger.error("error: ", ce);
			return false;
		}
	}

	/**
	 * 持久KeyPair (PublicKey/PrivateKey)
	 * 
	 */
	static boolean storeKeyPair(KeyPair keyPair, OutputStream outPublicKey,
			OutputStream outPrivateKey) throws IOException {

		if (keyPair == null || outPublicKey == null || outPrivateKey == null) {
			logger.warn("keyPair=" + keyPair + ", outPublic=" + outPublicKey
					+ ", outPrivate=" + outPrivateKey);
			return false;
		}
		 
		try {
			// 保存公钥
			ObjectOutputStream oosPublicKey = new ObjectOutputStream(outPublicKey);
			// Each stream is closed after its key; if the public write fails, the private key is
			// never written.
			oosPublicKey.writeObject(keyPair.getPublic());
			oosPublicKey.close();

			// 保存私钥
			ObjectOutputStream oosPrivateKey = new ObjectOutputStream(
					outPrivateKey);
			oosPrivateKey.writeObject(keyPair.getPrivate());
			oosPrivateKey.close();
			
		} catch (IOException ce) {
			logger.error("store object fail!", ce);
			throw ce;
		}

		return true;
	}

	/**
	 * 创建KeyPair
	 * 
	 */
	public static boolean createAndStoreKeyPair(OutputStream outPublicKey,
			OutputStream outPrivateKey) throws NoSuchAlgorithmException,
			IOException {
		
		KeyPair keyPair = createKeyPair();
		return storeKeyPair(keyPair, outPublicKey, outPrivateKey);
	}

	/**
	 * 创建KeyPair
	 * 
	 */
	static KeyPair createKeyPair() throws NoSuchAlgorithmException {
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DSA");
		keyGen.initialize(1024);
		KeyPair keyPair = keyGen.genKeyPair();

		return keyPair;
	}

	/**
	 * 验签字符串
	 * 
	 */
	public static boolean verifySignature(PublicKey key, byte[] data,
			byte[] signature) {
		try {
			Signature sig = Signature.getInstance(key.getAlgorithm());
			sig.initVerify(key);
			sig.update(data, 0, data.length);
			
 
			return sig.verify(signature);
		} catch (Throwable ce) {
			logger.error("fail!", ce);
			return false;
		}
	}

	/**
	 * 对字符串进行签名 
	 * 
	 */
	public static byte[] createSignature(PrivateKey key, byte[] buffer) {
		try {
			Signature sig = Signature.getInstance(key.getAlgorithm());
			sig.initSign(key);

			sig.update(buffer, 0, buffer.length);

			return sig.sign();
		} catch (Throwable ce) {
			logger.error("error: ", ce);
			return null;
		}
	}
}
