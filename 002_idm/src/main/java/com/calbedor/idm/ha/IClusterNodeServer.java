/*
 * Declares the start, stop, name and active-node queries for a cluster node server.
 */
package com.calbedor.idm.ha;

public interface IClusterNodeServer {
	
	/**
	 * 获取当前激活的节点.
	 */
	public String getActiveNode();
	
	/**
	 * 当前服务已激活时，返回true.
	 */
	public boolean isActived();
	
	public void start();
	
	public void stop();
	
	public String getName();

}
