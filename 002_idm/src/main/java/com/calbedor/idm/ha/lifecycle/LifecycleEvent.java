package com.calbedor.idm.ha.lifecycle;

/**
 * 传给LifecycleListener的生命周期事件.
 */
public class LifecycleEvent {
}
