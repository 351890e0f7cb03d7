package com.calbedor.idm.ha;

import com.calbedor.idm.ha.message.ClusterMessage;
import com.calbedor.idm.model.listener.IListener;

import org.jgroups.Address;

/**
 * ClusterSSOSessionManager registers itself for these events through ListenerController when it
 * starts.
 */
public interface IClusterListener extends IListener {
	 /**
     * 监听消息事件
     * @param message 该消息
     */
	public void onMessageReceived(ClusterMessage message);

	/**
     * 监视函数。
     * @param ssoCluster 当前SSOCluster的对象
     */
	public void onMonitor( ISSOCluster ssoCluster);

	/**
	 * 发现一个新的节点加入集群时的事件。
	 * @param localAddress 本节点的地址
	 * @param address 新节点的地址
	 */
    public void onMemberJoined( Address localAddress, Address address);

	/**
	 * 某个节点离开了集群。
	 * @param localAddress 本节点的地址
	 * @param address 旧节点的地址
	 */
    public void onMemberLeft( Address localAddress, Address address);
}
