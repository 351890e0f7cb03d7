/*
 * Base of the messages tied to one single sign-on session id. It holds the id, formats it in
 * toString, measures it in sizeof, and offers byteLen so subclasses can add their own string
 * fields. Each subclass implements onReceived to hand itself to the matching
 * ISSOClusterSynchronizer call.
 */
package com.calbedor.idm.ha.message;

import com.calbedor.idm.model.session.ISSOClusterSynchronizer;

import org.apache.log4j.Logger;

/**
 * 用户信息传递消息. 
 */
public abstract class SessionMessage implements ClusterMessage {
	/** 记录器。供子类共享使用 */
	protected static final Logger LOG = Logger.getLogger(SessionMessage.class);

	private static final long serialVersionUID = 1L;

	/** idm系统产生的sessions id */
	protected String gSessionId;

	public SessionMessage(String gSessionId) {
		this.gSessionId = gSessionId;
	}

	public String getGSessionId() {
		return gSessionId;
	}

	public void setGSessionId(String sessionId) {
		this.gSessionId = sessionId;
	}
	
	/**
	 * 重写父类的方法--打印对象信息
	 * @return String
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer(40);
		buffer.append("class=").append(this.getClass().getName());
		buffer.append(";gSessionId=").append(this.gSessionId);
		return buffer.toString();
	}
	
	public int sizeof() {
		// The base size is the id's byte length alone, e.g. "s1" gives 2.
		return byteLen(gSessionId);
	}

	/**
	 * 获取字符串所消耗的byte数量。
	 * 
	 * @param str
	 * @return
	 */
	protected int byteLen(String str) {
		if (str == null) return 0;
		// Uses the platform default charset, so non-ASCII text may measure differently on
		// different JVMs; null counts as 0.
		return str.getBytes().length;
	}

	public abstract void onReceived(ISSOClusterSynchronizer database);
}
