/*
 * HeavyLoad session message carrying a password error count for one single sign-on session id. On
 * receipt it hands itself to the synchronizer's setPasswordErrorTimes.
 */
package com.calbedor.idm.ha.message;

import com.calbedor.idm.model.session.ISSOClusterSynchronizer;

import java.io.Serializable;

/**
 * 用户登录密码错误次数信息传递消息. 
 */
public class PasswordErrorMessage extends SessionMessage implements HeavyLoad, Serializable{
	private static final long serialVersionUID = 1L;
	
	/** 错误次数 */
	private int errorTimes;

	/**
	 * 密码错误消息的构造函数，不带错误次数
	 * @param ssoSessionId 单点id
	 */
	PasswordErrorMessage(String ssoSessionId) {
		// This package-private path leaves errorTimes at 0, and no setter exists to change it
		// later.
		super(ssoSessionId);
	}

	/**
	 * 密码错误消息的构造函数
	 * @param ssoSessionId
	 * @param errorTimes
	 */
	public PasswordErrorMessage(String ssoSessionId, int errorTimes) {
		super(ssoSessionId);
		this.errorTimes = errorTimes;
	}

	@Override
	public void onReceived(ISSOClusterSynchronizer database) {
		database.setPasswordErrorTimes(this);
	}
	
	public String toString(){
		return super.toString();
	}

	/**
	 * Only the session id bytes are counted; the int error count adds nothing.
	 */
	public int sizeof() {
		return super.sizeof();
	}

	public int getErrorTimes() {
		return errorTimes;
	}
}
