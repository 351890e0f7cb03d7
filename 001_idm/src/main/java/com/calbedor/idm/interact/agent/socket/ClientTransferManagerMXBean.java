/*
 * JMX view of the socket pool: counters and listings for the idle, active and error queues, plus
 * writable wait time and maximum retry settings.
 */
package com.calbedor.idm.interact.agent.socket;

/**
 * 通过JMX查看、调整ClientTransferManager的Socket池.
 */
public interface ClientTransferManagerMXBean {

	String[] getActiveHosts();

	int getIdleSize();

	int getActiveSize();

	int getErrorSize();

	int getClientSize();

	int getUsedCount();

	int getFailedCount();

	String[] getProxies();

	int getWaitedCount();

	int getWaitTime();

	void setWaitTime(int waitTime);

	int getMaxRetry();

	void setMaxRetry(int maxRetry);

	String getCurrActivities();
}
