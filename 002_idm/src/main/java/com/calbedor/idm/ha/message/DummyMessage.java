/*
 * Empty cluster message: sizeof returns 0 and both address getters return null.
 */
package com.calbedor.idm.ha.message;

/**
 * 集群同步时使用的空消息
 */
public class DummyMessage implements ClusterMessage {
	private static final long serialVersionUID = 1L;

	public int sizeof() {
		
		return 0;
	}

	public String getLocalAddress() {
		
		return null;
	}

	public String getRemoteAddress() {
		
		return null;
	}
}
