/*
 * Wraps the cause of a failed scheduled-job operation together with a message.
 */
package com.calbedor.idm.exception;

/**
 * 定时任务的添加、删除或执行失败
 */
public class JobException extends IdMException {

	public JobException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
