package com.calbedor.idm.event;

/**
 * 事件监听者的基类.
 */
public abstract class AbstractEventListener implements IEventListener {
}
