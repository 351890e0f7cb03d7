/*
 * A unit of work that the scheduler runs repeatedly at the times given by its cron expression.
 */
package com.calbedor.idm.model.scheduler;

import com.calbedor.idm.exception.JobException;

/**
 * 由ISchedulerServer按cron表达式定时执行的任务.
 */
public interface IDSJob {

	void executeJob() throws JobException;

	/** Quartz格式的cron表达式 */
	String getTriggerExp();

	String getJobName();

	String getJobGroupName();

	boolean isClusterSupported();
}
