/*
 * Builds one console line from the prefix, a bracketed local timestamp, the "[IDS]" tag and the
 * message, and prints it to standard output.
 */
package com.calbedor.idm.model.logging.console;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 向控制台输出启动/关闭进度.
 */
public class IDSConsoleLoggingAppender {

	/**
	 * 输出一行进度信息.
	 * @param prefix 输出在行首之前的内容, 如"\n"
	 * @param ms 耗时(毫秒), 小于0时不输出
	 */
	public static void printInfo2Console(String prefix, String msg, long ms) {
		StringBuilder sb = new StringBuilder(prefix).append('[')
				.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append("] [IDS] ").append(msg);
		if (ms >= 0) {
			sb.append(" (").append(ms).append(" ms)");
		}
		System.out.println(sb);
	}
}
