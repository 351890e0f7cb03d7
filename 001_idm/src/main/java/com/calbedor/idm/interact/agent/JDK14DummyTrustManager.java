/*
 * X509TrustManager whose check methods return without throwing, so every client and server
 * certificate chain passes, and which reports no accepted issuers.
 */
package com.calbedor.idm.interact.agent;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * 接受任何证书的TrustManager, 仅供DummySSLSocketFactory使用.
 */
class JDK14DummyTrustManager implements X509TrustManager {

	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
