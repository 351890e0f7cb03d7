package com.calbedor.idm.model.logging;

/**
 * 记录管理的操作类.
 */
public interface LogManagerMBean
{
	/**
	 * 获得队列当前的大小.
	 * @return 写队列当前的大小
	 */
	public int getWriteQueueSize();
}
