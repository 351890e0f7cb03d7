/*
 * Carries one slice of sessions of a named type, together with that type's total count and the
 * slice's order number, so a receiver can place the slice. The array is stored and returned as the
 * same reference, and sizeof reports 0.
 */
package com.calbedor.idm.ha.message;

import com.calbedor.idm.model.session.ISSOSession;

/**
 * 用于进行全局单点会话信息同步的消息。
 */
public class SyncSessionMessage implements ClusterMessage {

	private static final long serialVersionUID = 10L;

	/** 同步的会话类型 */
	private String syncSessionType;

	/** 该类型会话的总数 */
	private int total;

	/** 当前同步中的会话对象 */
	private ISSOSession[] currSessions;

	/** 当前会话对象的序号 */
	private int currOrder;

	/**
	 * @param type 同步的会话类型
	 * @param total 该类型会话的总数
	 * @param order 当前会话对象的序号
	 * @param sessions 当前同步中的会话对象
	 */
	public SyncSessionMessage(String type, int total, int order, ISSOSession[] sessions) {
		this.syncSessionType = type;
		this.total = total;
		this.currOrder = order;
		this.currSessions = sessions;
	}

	public String getSyncSessionType() {
		return this.syncSessionType;
	}

	public int getTotal() {
		return this.total;
	}

	public ISSOSession[] getCurrSessions() {
		return this.currSessions;
	}

	public int getCurrOrder() {
		return this.currOrder;
	}

	public int sizeof() {
		return 0;
	}

}
