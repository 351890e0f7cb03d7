/*
 * Declares the cluster service: its lifecycle, broadcast or targeted sending, membership
 * callbacks, the node table, coordinator and start state, and message and queue counters. The info
 * constant names the interface version.
 */
package com.calbedor.idm.ha;

import com.calbedor.idm.ha.message.ClusterMessage;
import com.calbedor.idm.model.IDSContext;

import org.jgroups.Address;

/**
 * 集群功能接口。
 *
 */
public interface ISSOCluster
{
	/**
	 * 标识当前集群接口的版本。
	 */
	public final static String info = "IDSCluster/2.0";
	
	public void start(IDSContext idsCtx) throws Exception;
	
	public void stop();
	
	/**
	 * Broadcast form of sendNotification; the overload below sends only to one address.
	 */
	public void sendNotification(ClusterMessage message);

	/**
	 * 只发往特定的地址。
	 * @param message 该消息
	 * @param address 目标地址
	 */
	public void sendNotification(ClusterMessage message, Address address);
	
	public int getNodesNumber();
	
	public void memberLeft(Address address);
	
	public void memberJoined(Address address);
	
	/**
	 * 收到消息时的回调函数。
	 *
	 * @param message 收到的消息对象
	 */
	public void receiveNotification(ClusterMessage message);
	
	public String getLocalAddress();
	
	/**
	 * 获取维护各节点的表格
	 * @return 节点表格
	 */
	public ClusterTable getClusterTable();
	
	public boolean isCoordinator();
	
	public boolean isStarted();
	
	public int getSentMessages();

    public int getReceivedMessages();
    
    public int getMaxQueueMessageSize();
    
    public int getCurrentQueueMessageSize();

}
