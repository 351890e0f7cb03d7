package com.calbedor.idm.model;

import com.calbedor.idm.ha.ISSOCluster;
import com.calbedor.idm.ha.JGroupSSOCluster;
import com.calbedor.idm.ha.MessageTarget;
import com.calbedor.idm.ha.message.ClusterMessage;

/**
 * IDS集群环境: 持有并启停集群通道(JGroups), 发送集群消息.
 */
public class ClusterContext {

	private ISSOCluster cluster;

	public synchronized void start(IDSContext idsCtx) throws Exception {
		ISSOCluster newCluster = new JGroupSSOCluster();
		newCluster.start(idsCtx);
		cluster = newCluster;
	}

	public synchronized void stop() {
		if (cluster != null) {
			cluster.stop();
			cluster = null;
		}
	}

	/** 广播消息; target不为null时只发给该节点 */
	public void send(ClusterMessage message, MessageTarget target) {
		if (target == null) {
			cluster.sendNotification(message);
		} else {
			cluster.sendNotification(message, target.getAddress());
		}
	}
}
