/*
 * Carries an X.509 client certificate; IdMAuthenticator validates it with CAAuther and finds the
 * user by the resulting subject DN.
 */
package com.calbedor.idm.model.auth.request;

import java.security.cert.X509Certificate;

/**
 * 以客户端数字证书认证: 证书主题(caStr)对应IDS用户.
 */
public class CAAuthnRequest extends AbstractAuthnRequest {

	private final X509Certificate cert;

	public CAAuthnRequest(X509Certificate cert, String sourceName, String destCoApp, String authClientIP) {
		super(sourceName, destCoApp, authClientIP);
		this.cert = cert;
	}

	public X509Certificate getCertificate() {
		return cert;
	}

	public int getAuthBy() {
		return 1;
	}

	public String getLoginType() {
		return "caStr";
	}

	public Object getLoginKey() {
		// A missing certificate gives a null login key.
		return cert == null ? null : cert.getSubjectDN().getName();
	}
}
