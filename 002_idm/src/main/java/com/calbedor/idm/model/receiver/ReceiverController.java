/*
 * Keeps one registry per receiver interface, created on first request by getInstance and held in a
 * static map. Each registry maps an exact message class to a single receiver.
 */
package com.calbedor.idm.model.receiver;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按接收者接口分类的注册表, 每个接口一个实例; 每个消息类对应一个接收者, 后注册的替换先注册的.
 */
public class ReceiverController {

	/**
	 * A plain HashMap, so getInstance is synchronized to guard every access to it.
	 */
	private static final Map<Class, ReceiverController> controllers = new HashMap<Class, ReceiverController>();

	/**
	 * A concurrent map, so registering, removing and looking up receivers need no lock on the
	 * instance.
	 */
	private final Map<Class, IReceiver> receivers = new ConcurrentHashMap<Class, IReceiver>();

	public static synchronized ReceiverController getInstance(Class receiverType) {
		ReceiverController controller = controllers.get(receiverType);
		if (controller == null) {
			controller = new ReceiverController();
			controllers.put(receiverType, controller);
		}
		return controller;
	}

	public void registerReceiver(Class messageClass, IReceiver receiver) {
		receivers.put(messageClass, receiver);
	}

	public void unregisterReceiver(Class messageClass) {
		receivers.remove(messageClass);
	}

	/** 按消息的确切类查找接收者, 未注册时返回null */
	public IReceiver getReciever(Class messageClass) {
		return receivers.get(messageClass);
	}
}
