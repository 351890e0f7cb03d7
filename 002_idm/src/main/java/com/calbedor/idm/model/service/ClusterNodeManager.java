/*
 * Holds the active cluster node's name and timestamp in one private object guarded by this
 * instance's lock. Callers read copies through get, and a write stamps the caller's node with the
 * current time before copying it in.
 */
package com.calbedor.idm.model.service;

import com.calbedor.idm.data.bo.ClusterNode;

/**
 * 记录集群中当前激活的节点及其时间戳, 供ClusterNodeServer监控和接管.
 */
public class ClusterNodeManager {

	private final ClusterNode activeNode = new ClusterNode();

	/** 返回当前激活节点的副本 */
	public synchronized ClusterNode get() {
		ClusterNode node = new ClusterNode();
		node.setNodeName(activeNode.getNodeName());
		node.setStamp(activeNode.getStamp());
		return node;
	}

	/** 以当前时间刷新节点的时间戳, 并记为激活节点 */
	public synchronized void stamp(ClusterNode node) {
		node.setStamp(System.currentTimeMillis());
		activeNode.setNodeName(node.getNodeName());
		activeNode.setStamp(node.getStamp());
	}

	/** 由名为name的节点接管 */
	public synchronized void label(ClusterNode node, String name) {
		node.setNodeName(name);
		// Java locks are reentrant, so calling the synchronized stamp while already holding the
		// lock does not block.
		stamp(node);
	}
}
