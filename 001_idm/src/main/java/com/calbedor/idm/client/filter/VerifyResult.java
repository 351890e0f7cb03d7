/*
 * Immutable outcome of a user check: AgentBase sets legal from the response code and failInfo from
 * the first response item, or from an exception message.
 */
package com.calbedor.idm.client.filter;

/**
 * IDS验证用户的结果.
 */
public class VerifyResult {

	private boolean legal;

	/**
	 * Filled even when legal is true, with whatever the server put first in its reply.
	 */
	private String failInfo;

	public VerifyResult(boolean legal, String failInfo) {
		this.legal = legal;
		this.failInfo = failInfo;
	}

	public boolean isLegal() {
		return legal;
	}

	public String getFailInfo() {
		return failInfo;
	}

	public String toString() {
		return "VerifyResult[legal=" + legal + ", failInfo=" + failInfo + "]";
	}
}
