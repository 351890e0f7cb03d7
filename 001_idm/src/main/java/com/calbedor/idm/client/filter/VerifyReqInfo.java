/*
 * Mutable holder whose three fields AgentBase.verifyUser reads through the getters and sends to
 * the server in the order user name, password, client IP.
 */
package com.calbedor.idm.client.filter;

/**
 * 需要在IDS上验证(但不登录)的用户信息.
 */
public class VerifyReqInfo {

	private String userName;

	private String password;

	/**
	 * Sent as the last verify argument, which the server side receives as a client IP or domain
	 * value.
	 */
	private String clientIP;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}
}
