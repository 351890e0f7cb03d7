/*
 * As a Runnable, waits a configured delay and then asks the ClusterSSOSessionManager to
 * synchronize sessions with the stored cluster Address. The delay comes from the IDSContext
 * configuration under sessionSyncOnMemberJoin.delayMS, with 500 ms as the default. The three
 * collaborators are set only by the constructor, so each instance targets a single address.
 */
package com.calbedor.idm.ha;

import com.calbedor.idm.model.IDSContext;

import org.apache.log4j.Logger;
import org.jgroups.Address;

/**
 * 结点加入集群时，会向单点所在主机发生此消息来进行单点下的session信息的同步。
 * <br>主要是延迟一定时间后，向单点所在的主机发起同步。
 * 
 */
public class SessionSyncSender implements Runnable {
	/** 日志 */
	private static final Logger LOG = Logger.getLogger(SessionSyncSender.class);

	/** 延迟毫秒数配置项  */
	private static final String CFGKEY_SYNC_DELAY = "sessionSyncOnMemberJoin.delayMS";

	/** 睡眠的默认毫秒数。默认为500毫秒。 */
	private static final int DEFAULT_DELAYMS = 500;

	/** 集群单点会话管理器  */
	private ClusterSSOSessionManager ssoSessionManager;

	
	/** 单点所在的主机地址 */
	private Address address;

	/** 业务访问的入口 */
	private IDSContext idsCtx;

	public SessionSyncSender(IDSContext idsCtx, Address address,
			ClusterSSOSessionManager sessionManager) {
		this.address = address;
		this.idsCtx = idsCtx;
		this.ssoSessionManager = sessionManager;
	}

	/**
	 * 向单点所在主机发送单点同步的信息
	 * <br>此处采用了延迟一定的时间再发送单点同步的消息。
	 * <br>延迟时间的配置从配置类中获取，获取的方式是idm的中心配置接口。
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		//首先获取延迟的时间
		int delayMS = this.idsCtx.getConfig().getConfigAsInt(SessionSyncSender.CFGKEY_SYNC_DELAY, SessionSyncSender.DEFAULT_DELAYMS);
		
		//睡眠该时间
		try {
			// An interruption only shortens the wait: it is logged and the synchronize call still
			// follows. A negative configured value makes Thread.sleep throw
			// IllegalArgumentException, which skips the synchronize call.
			Thread.sleep(delayMS);
		} catch (InterruptedException e) {
			LOG.info(new StringBuilder("sleep ").append(delayMS).append(" ms, but interrupted!").toString());
		}
		
		//此处才将同步的消息发出
		this.ssoSessionManager.synchronizeSessions(this.address);

	}

}
