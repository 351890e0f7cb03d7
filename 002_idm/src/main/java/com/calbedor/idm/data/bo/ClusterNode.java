/*
 * Pairs a node name with a stamp and judges staleness by a fixed gap of 10000.
 */
package com.calbedor.idm.data.bo;

public class ClusterNode {
	private static final int STAMP_INTERVAL = 10000;
	private String nodeName;
	private long stamp;

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public long getStamp() {
		return stamp;
	}

	public void setStamp(long stamp) {
		this.stamp = stamp;
	}

	public long getNextStamp() {
		return this.stamp + STAMP_INTERVAL;
	}

	/**
	 * True when this stamp plus 10000 is below the other node's stamp: 5000 against 15001 is
	 * expired, but against 15000 it is not.
	 */
	public boolean isExpired(ClusterNode oldNode) {
		if (getNextStamp() < oldNode.getStamp())
			return true;
		else
			return false;
	}

}
