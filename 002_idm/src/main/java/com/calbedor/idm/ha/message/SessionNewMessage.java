/*
 * Cluster message announcing a newly created session, adding the client IP to what SessionMessage
 * carries. On receipt it passes itself to the synchronizer's createNew, and sizeof adds the IP's
 * byte length to the base size reported by SessionMessage.
 */
package com.calbedor.idm.ha.message;

import com.calbedor.idm.model.session.ISSOClusterSynchronizer;

import java.io.Serializable;

/**
 * 新建(匿名)会话消息.
 */
public class SessionNewMessage extends SessionMessage implements LightLoad, Serializable {
	private static final long serialVersionUID = 1L;

	/** 客户端 IP */
	private String clientIP;

	public SessionNewMessage(String ssoSessionId) {
		super(ssoSessionId);
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	@Override
	public void onReceived(ISSOClusterSynchronizer database) {
		database.createNew(this);
	}

	public String toString() {
		return super.toString() + ";clientIP=" + clientIP;
	}

	public int sizeof() {
		return super.sizeof() + super.byteLen(clientIP);
	}
}
