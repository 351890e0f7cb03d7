/*
 * Puts IDSJob instances into periodic execution and takes them out again.
 */
package com.calbedor.idm.model.scheduler;

import com.calbedor.idm.exception.JobException;

/**
 * 定时任务服务.
 */
public interface ISchedulerServer {

	void addIDSJob(IDSJob job) throws JobException;

	void deleteIDSJob(IDSJob job) throws JobException;
}
