/*
 * Sets the JVM-wide key store and trust store passwords as system properties.
 */
package com.calbedor.idm.util;

/**
 * SSL证书库设置. 证书库文件由JVM启动参数javax.net.ssl.keyStore/trustStore指定, 此处设置其密码.
 */
public class SSLUtil {

	public static void setSSLCertificates(String keyStorePassword, String trustStorePassword) {
		// System properties are process-wide, and a null argument throws NullPointerException.
		System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
		System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
	}
}
