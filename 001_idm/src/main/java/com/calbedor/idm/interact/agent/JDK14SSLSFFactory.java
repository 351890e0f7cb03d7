/*
 * Supplies an SSLSocketFactory from a TLS SSLContext initialized with no key managers, a single
 * JDK14DummyTrustManager and a new SecureRandom; any failure propagates unchanged.
 */
package com.calbedor.idm.interact.agent;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

class JDK14SSLSFFactory extends SSLSFFactory {

	SSLSocketFactory getSocketFactory() throws Exception {
		SSLContext sslcontext = null;
		try {
			sslcontext = SSLContext.getInstance("TLS");
			sslcontext.init(null, new TrustManager[] { new JDK14DummyTrustManager() }, new SecureRandom());

			return sslcontext.getSocketFactory();
		} catch (Exception e) {
			throw e;
		}
	}

}
