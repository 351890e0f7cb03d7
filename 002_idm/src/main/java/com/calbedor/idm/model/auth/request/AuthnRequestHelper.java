/*
 * Static factory for password requests: picks a user-name request or one keyed by another login
 * attribute, optionally with a verification code.
 */
package com.calbedor.idm.model.auth.request;

import com.calbedor.idm.util.StringHelper;

/**
 * 构建用户名(或其它登录属性)/密码的认证请求.
 */
public class AuthnRequestHelper {

	/** 允许多种登录方式且给出了loginType时按loginType/loginKey登录, 否则按用户名 */
	public static SimpleAuthnRequest buildSimpleAuthnRequest(boolean allowMultiLogin, String loginType,
			String loginKey, String userName, String passwd, String sourceName, String coAppName, String clientIP) {
		// With allowMultiLogin false and type "mobile", the request is by userName and loginKey is
		// ignored.
		if (allowMultiLogin && !StringHelper.isEmpty(loginType)) {
			return new SimpleAuthnRequest(loginType, loginKey, passwd, sourceName, coAppName, clientIP, null);
		}
		return new SimpleAuthnRequest(userName, passwd, sourceName, coAppName, clientIP);
	}

	public static SimpleAuthnRequest buildSimpleAuthnRequestWithCode(String loginType, String loginKey,
			String passwd, String sourceName, String coAppName, String clientIP, String verifyCode) {
		// An empty login type falls back to "userName", so the key is looked up as a user name.
		return new SimpleAuthnRequest(StringHelper.isEmpty(loginType) ? "userName" : loginType, loginKey, passwd,
				sourceName, coAppName, clientIP, verifyCode);
	}
}
