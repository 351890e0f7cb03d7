/*
 * LightLoad session message carrying only the single sign-on session id of a logout. onReceived
 * hands it to logout, and sizeof and toString behave exactly as in SessionMessage.
 */
package com.calbedor.idm.ha.message;

import com.calbedor.idm.model.session.ISSOClusterSynchronizer;

import java.io.Serializable;

/**
 * 用户登出消息. 
 */
public class SessionLogoutMessage extends SessionMessage implements LightLoad, Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * 系统登出构造函数
	 * @param ssoSessionId 单点会话id
	 */
	public SessionLogoutMessage(String ssoSessionId) {
		super(ssoSessionId);
	}

	@Override
	public void onReceived(ISSOClusterSynchronizer database) {
		database.logout(this);
	}

	public String toString(){
		return super.toString();
	}
	public int sizeof() {
		return super.sizeof();
	}
}
