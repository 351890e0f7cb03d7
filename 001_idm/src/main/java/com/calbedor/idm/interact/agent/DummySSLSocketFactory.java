/*
 * Returns a SocketFactory built by JDK14SSLSFFactory; any creation failure is logged and turned
 * into a null return instead of an exception.
 */
package com.calbedor.idm.interact.agent;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;

/**
 * socketType=dummySSL(或无/idscacerts证书库)时使用的SSL工厂: 不校验IDS的证书.
 */
public class DummySSLSocketFactory {

	private static final Logger LOG = Logger.getLogger(DummySSLSocketFactory.class);

	public static SocketFactory getDefault() {
		try {
			return new JDK14SSLSFFactory().getSocketFactory();
		} catch (Exception e) {
			LOG.error("fail to create dummy SSLSocketFactory", e);
			// Callers must handle null here, because the exception has already been logged and is
			// not rethrown.
			return null;
		}
	}
}
