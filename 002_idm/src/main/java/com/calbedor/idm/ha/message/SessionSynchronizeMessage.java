/*
 * HeavyLoad message that bundles four session maps: login info, client session index, logged-in
 * sessions and anonymous sessions. The maps are kept by reference as raw types and exposed through
 * getters, and sizeof reports 0.
 */
package com.calbedor.idm.ha.message;

import java.util.Map;

/**
 * 用户信息同步消息. 
 */
public class SessionSynchronizeMessage implements ClusterMessage, HeavyLoad {
	private static final long serialVersionUID = 1L;

	/** 用户真实登录信息 */
	private Map loginInfos = null;

	/** 客户端用户session与系统应用的绑定关系 */
	private Map coSessionIndexs = null;

	/** 登录用户单点session */
	private Map loginedSSOSessions = null;

	/** 匿名用户单点的session */
	private Map anonySSOSessions = null;

	/**
	 * All four parameters are Map, so swapping two at a call site still compiles. The argument
	 * order (loginInfos, coSessionIndexes, logined, anony) also differs from the order of the
	 * assignments below.
	 */
	public SessionSynchronizeMessage(Map loginInfos, Map coSessionIndexes, Map loginedSSOSessions, Map anonySSOSessions) {
		this.loginedSSOSessions = loginedSSOSessions;
		this.loginInfos = loginInfos;
		this.coSessionIndexs = coSessionIndexes;
		this.anonySSOSessions = anonySSOSessions;
	}

	/**
	 * 返回该消息的序列化的版本id
	 * 
	 * @return long
	 */
	public static long getSerialVersionUID() {
		// Returns 1L, the same value as the serialVersionUID field.
		return 1L;
	}

	public Map getLoginInfos() {
		return loginInfos;
	}

	public Map getCoSessionIndexs() {
		return coSessionIndexs;
	}

	public Map getLoginedSSOSessions() {
		return loginedSSOSessions;
	}

	public Map getAnonySSOSessions() {
		return anonySSOSessions;
	}

	public int sizeof() {
		
		return 0;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer(64);
		// Starts from Object.toString and then appends the size of each non-null map; e.g. with 3
		// logged-in sessions and every other map null, the tail is ", loginedSSOSessions:3".
		buffer.append(super.toString());

		if (this.loginedSSOSessions != null) {
			buffer.append(new StringBuilder(", loginedSSOSessions:").append(this.loginedSSOSessions.size()).toString());
		}

		if (this.anonySSOSessions != null) {
			buffer.append(new StringBuilder(", anonySSOSessions:").append(this.anonySSOSessions.size()).toString());
		}

		if (this.coSessionIndexs != null) {
			buffer.append(new StringBuilder(", coSessionIndexs:").append(this.coSessionIndexs.size()).toString());
		}

		if (this.loginInfos != null) {
			buffer.append(new StringBuilder(", loginInfos:").append(this.loginInfos.size()).toString());
		}

		return buffer.toString();
	}
}
