/*
 * LightLoad session message carrying only a single sign-on session id that timed out. On receipt
 * it goes to the synchronizer's timeout method, and its size and text come from SessionMessage.
 */
package com.calbedor.idm.ha.message;

import com.calbedor.idm.model.session.ISSOClusterSynchronizer;

import java.io.Serializable;

/**
 * 用户超时消息. 
 */
public class SessionTimeoutMessage extends SessionMessage implements LightLoad, Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * 系统超时登出构造函数
	 * @param ssoSessionId 单点会话id
	 */
	public SessionTimeoutMessage(String ssoSessionId) {
		super(ssoSessionId);
	}

	@Override
	public void onReceived(ISSOClusterSynchronizer database) {
		database.timeout(this);
	}

	public String toString(){
		return super.toString();
	}
	public int sizeof() {
		return super.sizeof();
	}
}
