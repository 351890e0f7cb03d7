/*
 * HeavyLoad session message reporting when a single sign-on session was last accessed. The
 * receiving node checks the timestamp against its own clock before passing the message to
 * updateAccessedTime.
 */
package com.calbedor.idm.ha.message;

import com.calbedor.idm.model.session.ISSOClusterSynchronizer;

import java.io.Serializable;

/**
 * 用户访问信息传递消息. 
 */
public class SessionAccessMessage extends SessionMessage implements HeavyLoad, Serializable{
	private static final long serialVersionUID = 1L;
	
	/** 访问时间 */
	private long accessTime;

	/**
	 * 访问消息的构造函数，不带访问时间
	 * @param ssoSessionId 单点id
	 */
	SessionAccessMessage(String ssoSessionId) {
		super(ssoSessionId);
	}

	/**
	 * 
	 * <b>功能描述：</b>全局单点会话用户访问消息<br/>
	 * 
	 * @see com.calbedor.idm.ha.message.SessionMessage#onReceived(com.calbedor.idm.model.session.ISSOClusterSynchronizer)
	 * @see #onReceived(ISSOClusterSynchronizer)
	 * @param ssoSessionId
	 * @param accessTime
	 */
	public SessionAccessMessage(String ssoSessionId, long accessTime) {
		super(ssoSessionId);
		this.accessTime = accessTime;
	}

	/**
	 * 
	 * 接收到同步消息后的操作
	 */
	public void onReceived(ISSOClusterSynchronizer database) {
		long now = System.currentTimeMillis();
		
		// Drops only timestamps more than 5000 ms ahead of the local clock, while past times of
		// any age pass. E.g. with now=10000, accessTime 15000 gives a difference of 5000 and is
		// applied, but 15001 is dropped.
		if (this.accessTime - now > 5000L){ return; } // 允许误差为五秒
		
		database.updateAccessedTime(this);
	}
	
	public String toString(){
		return super.toString();
	}
	
	/**
	 * accessTime is not counted; the size is the session id bytes only.
	 */
	public int sizeof() {
		return super.sizeof();
	}
}
