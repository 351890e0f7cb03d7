/*
 * Runs each IDSJob on a two-thread daemon executor with one pending run at a time. The next cron
 * fire time is computed and a single delayed task is submitted. After the job finishes, that task
 * reschedules itself from the current time. The jobs map holds each job's pending future and also
 * serves as the flag that keeps the job alive, which deleteIDSJob and stop clear.
 */
package com.calbedor.idm.model.scheduler.impl;

import com.calbedor.idm.exception.JobException;
import com.calbedor.idm.model.scheduler.IDSJob;
import com.calbedor.idm.model.scheduler.ISchedulerServer;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.quartz.CronExpression;

/**
 * 按各任务的cron表达式在本节点定时执行IDSJob.
 */
public class SchedulerServer implements ISchedulerServer {

	private static final Logger LOG = Logger.getLogger(SchedulerServer.class);

	/**
	 * Keyed by the job object itself, so the IDSJob's equals and hashCode decide whether two jobs
	 * share an entry.
	 */
	private final Map<IDSJob, ScheduledFuture<?>> jobs = new ConcurrentHashMap<IDSJob, ScheduledFuture<?>>();

	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "TRSIDS.SchedulerServer");
			t.setDaemon(true);
			return t;
		}
	});

	@Override
	public void addIDSJob(IDSJob job) throws JobException {
		try {
			schedule(job, new CronExpression(job.getTriggerExp()));
		} catch (ParseException e) {
			throw new JobException("illegal cron expression [" + job.getTriggerExp() + "] of job " + job.getJobName(), e);
		}
		LOG.info("job [" + job.getJobGroupName() + "." + job.getJobName() + "] scheduled by " + job.getTriggerExp());
	}

	private void schedule(final IDSJob job, final CronExpression cron) {
		Date next = cron.getNextValidTimeAfter(new Date());
		// A cron with no future fire time ends the job: its entry is dropped and nothing more is
		// scheduled.
		if (next == null) {
			jobs.remove(job);
			return;
		}
		jobs.put(job, executor.schedule(new Runnable() {
			public void run() {
				try {
					job.executeJob();
				} catch (Throwable e) {
					LOG.error("job [" + job.getJobName() + "] failed", e);
				}
				// deleteIDSJob删除任务后不再继续调度
				if (jobs.containsKey(job)) {
					schedule(job, cron);
				}
			}
		}, next.getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS));
	}

	@Override
	public void deleteIDSJob(IDSJob job) {
		ScheduledFuture<?> future = jobs.remove(job);
		if (future != null) {
			// cancel(false) lets a run already in progress finish; that run then finds no map
			// entry and does not reschedule.
			future.cancel(false);
		}
	}

	public void stop() {
		// Clearing the map first means a task still running does not reschedule onto the executor
		// being shut down.
		jobs.clear();
		executor.shutdownNow();
	}
}
