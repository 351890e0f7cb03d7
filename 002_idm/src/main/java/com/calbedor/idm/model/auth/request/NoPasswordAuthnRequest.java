/*
 * Builds a login request that carries no password, only the login type, key, source, target
 * application, client IP and verify code.
 */
package com.calbedor.idm.model.auth.request;

/**
 * 免密登录用的验证请求
 * 
 * @ClassName: NoPasswordAuthnRequest
 * 
 */
public class NoPasswordAuthnRequest extends SimpleAuthnRequest {

	public NoPasswordAuthnRequest(String loginType, String loginKey,
			String sourceName, String destCoApp, String authClientIP,
			String verifyCode) {
		super(loginType, loginKey, "", sourceName, destCoApp, authClientIP,
				verifyCode);
	}
}
