/*
 * Session message announcing that a user logged in to a client application under a single sign-on
 * session. It carries the client session id, application name and user name, all set after
 * construction, and on receipt is handed to coLogin.
 */
package com.calbedor.idm.ha.message;

import com.calbedor.idm.model.session.ISSOClusterSynchronizer;

import java.io.Serializable;

/**
 * 客户端应用登录消息. 
 */
public class SessionCoLoginMessage extends SessionMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 客户端应用存储的会话信息 */
	private String coSessionId;

	/** 客户端应用名称 */
	private String coAppName;

	/** 登录的客户端应用用户名 */
	private String coUserName;

	/**
	 * 系统应用登录构造函数
	 * @param ssoSessionId 单点会话id
	 */
	public SessionCoLoginMessage(String ssoSessionId) {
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

	public String getCoUserName() {
		return coUserName;
	}

	public void setCoUserName(String coUserName) {
		this.coUserName = coUserName;
	}

	@Override
	public void onReceived(ISSOClusterSynchronizer database) {
		database.coLogin(this);
	}

	/**
	 * Appends the three client fields to the base "class=...;gSessionId=..." text, printing null
	 * for unset ones, and ends with a period.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer(200);
		sb.append(super.toString());
		sb.append(";coAppName=").append(this.coAppName);
		sb.append(";coSessionId=").append(this.coSessionId);
		sb.append(";coUserName=").append(this.coUserName);
		sb.append(".");
		return sb.toString();
	}
	public int sizeof() {
		// Example: id "s1", user "bob", client session "x" and app "oa" yield 2+3+1+2=8 bytes.
		return super.sizeof()+super.byteLen(coUserName)+super.byteLen(coSessionId)+super.byteLen(coAppName);
	}
}
