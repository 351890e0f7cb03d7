/*
 * Contract for creating an EventContext from an event name alone.
 */
package com.calbedor.idm.event;

/**
 * 事件上下文的工厂.
 */
public interface IEventFactory {

	EventContext createEventContext(String eventName);
}
