/*
 * Keeps one listener registry per listener interface class, created lazily in a static map. Each
 * registry holds its listeners in a copy-on-write list.
 */
package com.calbedor.idm.model.listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 按监听者接口分类的监听者注册表, 每个接口一个实例.
 */
public class ListenerController {

	private static final Map<Class, ListenerController> controllers = new HashMap<Class, ListenerController>();

	private final CopyOnWriteArrayList<IListener> listeners = new CopyOnWriteArrayList<IListener>();

	/**
	 * Synchronized, so two first callers for the same type get the same instance.
	 */
	public static synchronized ListenerController getInstance(Class listenerType) {
		ListenerController controller = controllers.get(listenerType);
		if (controller == null) {
			controller = new ListenerController();
			controllers.put(listenerType, controller);
		}
		return controller;
	}

	public void registerListener(IListener listener) {
		// addIfAbsent compares with equals, so registering the same listener twice leaves one
		// entry.
		listeners.addIfAbsent(listener);
	}

	public void unregisterListener(IListener listener) {
		listeners.remove(listener);
	}

	/** 返回当前监听者的快照 */
	public List<IListener> getListeners() {
		// A copy is returned, so callers can iterate while others register or unregister.
		return new ArrayList<IListener>(listeners);
	}
}
