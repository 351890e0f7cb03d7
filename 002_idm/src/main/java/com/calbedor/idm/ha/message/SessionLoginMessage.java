/*
 * LightLoad session message describing a login to a single sign-on session. It carries the user
 * name, nickname, user source, client IP and an int login mode, all filled through setters after
 * the constructor stores the id. On receipt the message is forwarded to login.
 */
package com.calbedor.idm.ha.message;

import com.calbedor.idm.model.session.ISSOClusterSynchronizer;

import java.io.Serializable;

/**
 * 用户登录消息.
 */
public class SessionLoginMessage  extends SessionMessage implements LightLoad, Serializable {
	private static final long serialVersionUID = 1L;


	/** 登录的用户名 */
	private String loginUserName;
	
	/** 登录的用户昵称  */
	private String nickName;
	
	/** 登录的单点用户来源*/
	private String loginUserSource;

	/** 登录的客户端 IP */
	private String clientIP;

	/** 登录方式 */
	private int loginBy;

	/**
	 * 系统应用登录构造函数
	 * @param ssoSessionId 单点会话id
	 */
	public SessionLoginMessage(String ssoSessionId) {
		super(ssoSessionId);
	}

	public String getLoginUserName() {
		return loginUserName;
	}

	public void setLoginUserName(String loginUserName) {
		this.loginUserName = loginUserName;
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public int getLoginBy() {
		return loginBy;
	}

	public void setLoginBy(int loginBy) {
		this.loginBy = loginBy;
	}

	@Override
	public void onReceived(ISSOClusterSynchronizer database) {
		database.login(this);
	}
	/**
	 * Writes clientIP, loginBy and loginUserName only; nickName and loginUserSource do not appear.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer(200);
		sb.append(super.toString());
		sb.append(";clientIP=").append(this.clientIP);
		sb.append(";loginBy").append(this.loginBy);
		sb.append(";loginUserName=").append(this.loginUserName);
		sb.append(".");
		return sb.toString();
	}
	public int sizeof() {
		return super.sizeof()+super.byteLen(clientIP)+ 4 +super.byteLen(loginUserName);
	}

	public String getLoginUserSource() {
		return loginUserSource;
	}

	public void setLoginUserSource(String loginUserSource) {
		this.loginUserSource = loginUserSource;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
}
