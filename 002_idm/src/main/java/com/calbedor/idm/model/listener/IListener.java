/*
 * Minimal listener contract: a name, and whether a given event name is supported.
 */
package com.calbedor.idm.model.listener;

/**
 * 通过ListenerController注册的监听者.
 */
public interface IListener {

	String getListenerName();

	boolean isSupported(String eventName);
}
