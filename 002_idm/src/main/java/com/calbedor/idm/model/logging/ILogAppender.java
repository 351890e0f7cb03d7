package com.calbedor.idm.model.logging;

/**
 * 日志输出的抽象，实现该接口的具体类表示了各种日志的输出目标.
 */
public interface ILogAppender
{
	/**
	 * 将一条日志输出到指定的目标.
	 * @param message 需要写入到目标位置的日志内容
	 * @param user 日志对应的用户
	 * @param logType 日志类型
	 * @param coApp 日志中的应用名称
	 * @param result 操作结果
	 * @param detail 日志详细信息
	 */
	public void log(String message, String user, byte logType, String coApp, int result, String detail);
}
