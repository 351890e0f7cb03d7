package com.calbedor.idm.ha.lifecycle;

/**
 * Callback for lifecycle events; implementers react to each LifecycleEvent passed to
 * lifecycleEvent.
 */
public interface LifecycleListener {

	/** 
	 * 监听生命周期事件
	 * @param event
	 */
	void lifecycleEvent(LifecycleEvent event);
}
