/*
 * Lets a user already logged in to an SSO session sign in to another application without
 * credentials; the session supplies the source, user name and login method.
 */
package com.calbedor.idm.model.auth.request;

import com.calbedor.idm.model.session.ISSOSession;

/**
 * 协作登录: 已登录的SSO会话登录到协作应用.
 */
public class CoLoginAuthRequest extends AbstractAuthnRequest {

	private final ISSOSession ssoSession;

	public CoLoginAuthRequest(ISSOSession ssoSession, String destCoApp, String authClientIP) {
		// The session is dereferenced here, so it must not be null.
		super(ssoSession.getLoginUserSource(), destCoApp, authClientIP);
		this.ssoSession = ssoSession;
	}

	public ISSOSession getSSOSession() {
		return ssoSession;
	}

	public int getAuthBy() {
		return ssoSession.getLoginBy();
	}

	public String getLoginType() {
		return "userName";
	}

	public Object getLoginKey() {
		return ssoSession.getLoginUserName();
	}
}
