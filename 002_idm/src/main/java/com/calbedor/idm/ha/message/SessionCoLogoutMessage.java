/*
 * Session message announcing a client application logout within a single sign-on session. It names
 * the client session and application through setters, and receipt forwards it to coLogout.
 */
package com.calbedor.idm.ha.message;

import com.calbedor.idm.model.session.ISSOClusterSynchronizer;

import java.io.Serializable;

/**
 * 客户端应用登出消息. 
 */
public class SessionCoLogoutMessage extends SessionMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 客户端应用存储的会话信息 */
	private String coSessionId;

	/** 客户端应用名称 */
	private String coAppName;

	/**
	 * 系统应用登出构造函数
	 * @param ssoSessionId 单点会话id
	 */
	public SessionCoLogoutMessage(String ssoSessionId) {
		super(ssoSessionId);
	}

	public String getCoSessionId() {
		return coSessionId;
	}

	public void setCoSessionId(String coSessionId) {
		this.coSessionId = coSessionId;
	}

	public String getCoAppName() {
		return coAppName;
	}

	public void setCoAppName(String coAppName) {
		this.coAppName = coAppName;
	}

	@Override
	public void onReceived(ISSOClusterSynchronizer database) {
		database.coLogout(this);
	}

	public String toString(){
		StringBuffer sb = new StringBuffer(200);
		sb.append(super.toString());
		sb.append(";coAppName=").append(this.coAppName);
		sb.append(";coSessionId=").append(this.coSessionId);
		sb.append(".");
		return sb.toString();
	}
	public int sizeof() {
		// The id and the two client fields are measured in default-charset bytes. An unset field
		// adds 0, so a message with only the id "s1" measures 2.
		return super.sizeof()+super.byteLen(coSessionId)+super.byteLen(coAppName);
	}
}
