/*
 * Holds the JGroups cluster channel, starting it only when the server's cluster mode is not
 * StandAlone, and forwards messages to it; send is a no-op while no channel is held.
 */
package com.calbedor.idm.model;

import com.calbedor.idm.ha.ISSOCluster;
import com.calbedor.idm.ha.JGroupSSOCluster;
import com.calbedor.idm.ha.MessageTarget;
import com.calbedor.idm.ha.message.ClusterMessage;

/**
 * IDS集群环境: 持有并启停集群通道(JGroups), 发送集群消息. 集群模式为StandAlone(非集群版, 含无有效注册码)时不启动通道.
 */
public class ClusterContext {

	private ISSOCluster cluster;

	public synchronized void start(IDSContext idsCtx) throws Exception {
		if ("StandAlone".equals(idsCtx.getServer().getClusterMode())) {
			return;
		}
		ISSOCluster newCluster = new JGroupSSOCluster();
		newCluster.start(idsCtx);
		// The field is set only after start succeeds, so a failed start leaves it null.
		cluster = newCluster;
	}

	public synchronized void stop() {
		if (cluster != null) {
			cluster.stop();
			cluster = null;
		}
	}

	/** 广播消息; target不为null时只发给该节点; 未启动集群通道时什么也不做 */
	public void send(ClusterMessage message, MessageTarget target) {
		// The field is read once, so the null check and the send use the same reference.
		ISSOCluster cluster = this.cluster;
		if (cluster == null) {
			return;
		}
		if (target == null) {
			cluster.sendNotification(message);
		} else {
			cluster.sendNotification(message, target.getAddress());
		}
	}
}
