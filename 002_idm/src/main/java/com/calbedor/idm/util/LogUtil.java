/*
 * Reports the caller's source location for log messages.
 */
package com.calbedor.idm.util;

/**
 * 日志辅助
 */
public class LogUtil {

	/** 调用本方法的代码位置, 形如"类名.方法名(文件名:行号)" */
	public static String getCaller() {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// Index 0 is getCaller itself, so index 1 is its caller.
		return stack.length > 1 ? stack[1].toString() : "unknown";
	}
}
