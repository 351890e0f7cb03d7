/*
 * Keeps two registries guarded by this object's lock: event definitions by name, and listener
 * lists by event name with the null key holding listeners for every event. fire copies the
 * matching listeners while holding the lock and calls them after releasing it, so the lock is not
 * held while listener code runs. The specific-name list is called first, then the catch-all list,
 * each in registration order.
 */
package com.calbedor.idm.event.impl;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.event.EventContext;
import com.calbedor.idm.event.IEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 事件管理: 登记事件定义(事件名、说明、可用的模板变量), 登记监听者, 触发事件.
 */
public class EventManager extends EventFactoryBase {

	private static final Logger LOG = Logger.getLogger(EventManager.class);

	/**
	 * Filled only by registerEvent; fire does not consult it, so firing an unregistered event name
	 * still reaches listeners.
	 */
	private final Map<String, EventDefinition> definitions = new HashMap<String, EventDefinition>();

	/** 事件名到监听者; 键为null的监听者接收所有事件 */
	private final Map<String, List<IEventListener>> listeners = new HashMap<String, List<IEventListener>>();

	/** 事件定义 */
	public static class EventDefinition {
		public final String name;
		public final String description;
		/** 变量名到变量说明 */
		public final Map<String, String> variables;
		/** 是否为应用相关的事件 */
		public final boolean appEvent;

		EventDefinition(String name, String description, Map<String, String> variables, boolean appEvent) {
			this.name = name;
			this.description = description;
			this.variables = variables;
			this.appEvent = appEvent;
		}
	}

	public EventContext createEventContext(String eventName, CoApp coApp) {
		return new EventContext(eventName, coApp);
	}

	public void registerEvent(String eventName, String description, Map<String, String> variables) {
		registerEvent(eventName, description, variables, false);
	}

	public synchronized void registerEvent(String eventName, String description, Map<String, String> variables,
			boolean appEvent) {
		// A second registration under the same name replaces the earlier definition.
		definitions.put(eventName, new EventDefinition(eventName, description, variables, appEvent));
	}

	/** 未登记的事件返回null */
	public synchronized EventDefinition findEventDefinition(String eventName) {
		return definitions.get(eventName);
	}

	/** eventName为null时监听所有事件 */
	public synchronized void registerListener(String eventName, IEventListener listener) {
		// Creates the list for a name, or for null, on first use.
		List<IEventListener> list = listeners.get(eventName);
		if (list == null) {
			list = new ArrayList<IEventListener>();
			listeners.put(eventName, list);
		}
		// Duplicates are checked with equals within one name's list only; a listener registered
		// both for a name and for null is in both lists and is called twice by fire.
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}

	/** 同步调用接受该事件的监听者; 某个监听者出错只记录日志, 不影响其它监听者 */
	public void fire(EventContext context) {
		// Snapshot taken under the lock so registrations made during the loop do not affect this
		// firing.
		List<IEventListener> targets = new ArrayList<IEventListener>();
		synchronized (this) {
			if (listeners.containsKey(context.getEventName())) {
				targets.addAll(listeners.get(context.getEventName()));
			}
			if (listeners.containsKey(null)) {
				targets.addAll(listeners.get(null));
			}
		}
		for (IEventListener listener : targets) {
			// Listeners filed under a name can still decline through acceptEvent, which is the
			// only filter for catch-all listeners.
			if (!listener.acceptEvent(context.getEventName())) {
				continue;
			}
			try {
				listener.onEvent(context);
				// A route is added only after onEvent returns normally; a failing listener leaves
				// no trail entry, only the error log, and the loop moves on to the next one.
				context.route(listener.getClass(), "handled");
			} catch (Exception e) {
				LOG.error("listener [" + listener + "] failed on " + context, e);
			}
		}
	}
}
