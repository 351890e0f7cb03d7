/*
 * Carries an AD token; IdMAuthenticator resolves its user through the AD token service rather than
 * through the login type and key.
 */
package com.calbedor.idm.model.auth.request;

/**
 * 以AD令牌(ADTokenServiceServlet签发)认证.
 */
public class ADTokenAuthnRequest extends AbstractAuthnRequest {

	private final String adToken;

	public ADTokenAuthnRequest(String adToken, String sourceName, String destCoApp, String authClientIP) {
		super(sourceName, destCoApp, authClientIP);
		this.adToken = adToken;
	}

	public String getADToken() {
		return adToken;
	}

	/**
	 * Reports login method 0, the same as user name and password.
	 */
	public int getAuthBy() {
		return 0;
	}

	public String getLoginType() {
		return "adToken";
	}

	public Object getLoginKey() {
		return adToken;
	}
}
