/*
 * Static front for password encoding that delegates to one IDataEncryption chosen from the
 * classpath file /security.ini. The class named by encryImpl.class is created by reflection; if
 * the key is absent or loading fails for any reason, MD5Encryption is used instead.
 */
package com.calbedor.idm.security;

import com.calbedor.idm.util.PropertyUtil;

import java.util.Properties;

import org.apache.log4j.Logger;

public class EncryptUtil {
	private final static Logger logger = Logger.getLogger(EncryptUtil.class);
	private static IDataEncryption encryption = null;
	
	static{
		encryption = getEncryImpl();
	}

	public static String encrypt(String str) {
		if(encryption==null)
			encryption= getEncryImpl();
		return encryption.encrypt(str);
	}

	public static String encrypt(EncryptedItem encryptedItem) {
		if(encryption==null)
			encryption= getEncryImpl();
		return encryption.encrypt(encryptedItem);
	}

	/** 以salt加密口令(如用户口令) */
	public static String encrypt(String plainText, String salt) {
		EncryptedItem item = new EncryptedItem();
		item.setPlainText(plainText);
		item.setSalt(salt);
		// The salt is handled by the implementation's EncryptedItem overload, not here.
		return encrypt(item);
	}

	public static String getIdsAlgorithmName() {
		if(encryption==null)
			encryption= getEncryImpl();
		return encryption.getAlgorithmName();
	}
	
	private static IDataEncryption getEncryImpl() {
		IDataEncryption encry = null;
		Properties pp = PropertyUtil.loadFromResource(EncryptUtil.class,"/security.ini");
		String encryImpClass = pp.getProperty("encryImpl.class");
		logger.info("config encryImpl.class="+encryImpClass);
		if(encryImpClass !=null){
			try{
				// Needs a public no-argument constructor; catching Throwable also covers a class
				// that is missing or does not implement IDataEncryption.
				encry = (IDataEncryption)Class.forName(encryImpClass).newInstance();
			}catch(Throwable e){
				encry = new MD5Encryption();
				logger.error("getEncryImpl fail!use default.",e);
			}
		}else{
				encry = new MD5Encryption();
		}
		logger.info("use encryImpl.class="+encry);
		return encry;
	}
}
