/*
 * Listener contract: acceptEvent filters by event name before onEvent, which may throw.
 */
package com.calbedor.idm.event;

/**
 * 事件监听者, 由EventManager在事件触发时调用.
 */
public interface IEventListener {

	/** 是否处理该名称的事件 */
	boolean acceptEvent(String eventName);

	void onEvent(EventContext context) throws Exception;
}
