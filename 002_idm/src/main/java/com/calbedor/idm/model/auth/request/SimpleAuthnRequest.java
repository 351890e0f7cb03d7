/*
 * Password request keyed by a user name or another login type, optionally carrying a verification
 * code.
 */
package com.calbedor.idm.model.auth.request;

/**
 * 用户名(或其它登录属性)/密码的认证请求, 可带验证码.
 */
public class SimpleAuthnRequest extends DomainAuthnRequest {

	private final String verifyCode;

	public SimpleAuthnRequest(String userName, String passwd, String sourceName, String destCoApp,
			String authClientIP) {
		super(userName, passwd, sourceName, destCoApp, authClientIP);
		// The user-name form has no verification code.
		this.verifyCode = null;
	}

	public SimpleAuthnRequest(String loginType, String loginKey, String passwd, String sourceName,
			String destCoApp, String authClientIP, String verifyCode) {
		// Login type and key go to DomainAuthnRequest; only the code is kept here.
		super(loginType, loginKey, passwd, sourceName, destCoApp, authClientIP);
		this.verifyCode = verifyCode;
	}

	public String getVerifyCode() {
		return verifyCode;
	}
}
