/*
 * Management interface for the socket host manager, reporting pool sizes, active hosts, usage,
 * failure and wait statistics. `setWaitTime` and `setMaxRetry` are its only writable attributes.
 */
package com.calbedor.idm.interact.agent.socket;

public interface SocketHostManagerMBean {
	
	public int getIdleSize();

	public int getActiveSize();

	public int getErrorSize();

	public String[] getActiveHosts();

	public int getClientSize();

	public int getUsedCount();

	public int getFailedCount();

	public String[] getProxies();

	public int getWaitedCount();

	public String getWaitedCountArrayDetail();
	
	public int getWaitTime();

	public void setWaitTime(int waitTime);

	public int getCurrentWaitSize();

	public String getClientActiveCountDetail();

	public int getMaxRetry();

	public void setMaxRetry(int maxRetry);

	public int getActualMaxWaitTimes();
}
