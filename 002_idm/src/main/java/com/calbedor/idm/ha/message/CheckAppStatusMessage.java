/*
 * Cluster message carrying a single application id, which stays 0 until setCoAppId is called;
 * sizeof reports 0 whatever the content.
 */
package com.calbedor.idm.ha.message;

/**
 * 用于检验客户端应用状态的消息。
 */
public class CheckAppStatusMessage implements ClusterMessage {

	private static final long serialVersionUID = -1927907166545167799L;

	/** 应用id */
	private int coAppId;

	public int getCoAppId() {
		return coAppId;
	}

	public void setCoAppId(int coAppId) {
		this.coAppId = coAppId;
	}

	@Override
	public int sizeof() {
		return 0;
	}

}
