/*
 * HeavyLoad session message carrying a verification code for one single sign-on session id; on
 * receipt it is passed to setVerifyCode.
 */
package com.calbedor.idm.ha.message;

import com.calbedor.idm.model.session.ISSOClusterSynchronizer;

import java.io.Serializable;

/**
 * 验证码同步消息
 */
public class VerifyCodeMessage extends SessionMessage implements HeavyLoad, Serializable {

	private static final long serialVersionUID = 1L;

	/** 验证码 */
	private String verifyCode;

	VerifyCodeMessage(String ssoSessionId) {
		// Leaves verifyCode null, and no setter exists to fill it.
		super(ssoSessionId);
	}

	public VerifyCodeMessage(String ssoSessionId, String verifyCode) {
		super(ssoSessionId);
		this.verifyCode = verifyCode;
	}

	@Override
	public void onReceived(ISSOClusterSynchronizer database) {
		database.setVerifyCode(this);
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public int sizeof() {
		// The code string adds nothing: only the session id bytes count, and toString leaves the
		// code out as well.
		return super.sizeof();
	}

	public String getVerifyCode() {
		return this.verifyCode;
	}
}
