/*
 * Accepts every log call through the appender interface and discards it, so no log output is
 * written anywhere.
 */
package com.calbedor.idm.model.logging.impl;

import com.calbedor.idm.model.logging.ILogAppender;

/**
 * 默认的appender实现，不做任何操作.
 */
public class DefaultLoggerAppender implements ILogAppender
{

	@Override
	public void log(String message, String user, byte logType, String coApp, int result, String detail)
	{
		// do nothing
	}

}
