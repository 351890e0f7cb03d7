/*
 * Holds the status texts shown for a synchronizer server: running normally, stopped by hand, no
 * sync method set, and stopped after too many failed syncs.
 */
package com.calbedor.idm.util;

public class SynchronizerConst {
	public static final String SYNCHRONIZER_SERVER_STATUS_OK = "状态正常";
	public static final String SYNCHRONIZER_SERVER_STATUS_STOPPED_BY_MANUAL = "已被手工停止";
	public static final String SYNCHRONIZER_SERVER_STATUS_SYNCHRONIZER_NOT_CONFIGURED = "没有设置同步方式";
	public static final String SYNCHRONIZER_SERVER_STATUS_STOPPED_BY_FAILD_SYNCHRONIZED_COUNT = "同步失败次数超过最大值,已停止";
}
