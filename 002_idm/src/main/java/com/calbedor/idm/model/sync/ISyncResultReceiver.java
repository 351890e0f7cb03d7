/*
 * Lifecycle contract for a result receiver: start gets the context and connection settings, and
 * stop ends it.
 */
package com.calbedor.idm.model.sync;

import com.calbedor.idm.model.IDSContext;

/**
 * 同步返回值接收者，用于监听对应队列
 */
public interface ISyncResultReceiver {
	public void start(IDSContext ctx, ConnectionInfo connectionInfo);
	public void stop();
}
