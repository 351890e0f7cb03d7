/*
 * Background thread that wakes once a second while running and asks the job manager to unlock jobs
 * (with argument 30) whenever the accumulated sleep reaches the manager's configured sleep
 * duration. shutdown clears the running flag and joins, so the loop ends after its current
 * one-second sleep.
 */
package com.calbedor.idm.model.sync.impl;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * 解锁锁定超时的任务的线程
 * 
 */
class JobUnlocker extends Thread {
	private static final Logger LOG = Logger
			.getLogger(JobUnlocker.class);
    
	private BaseSynchronizeServer jobManager;
    private int usedCount;
    private boolean running = true;

    public JobUnlocker(BaseSynchronizeServer jobManager) {
        this.jobManager = jobManager;
    }

    @Override
    public void run() {
        int duration = 0;
        while (running) {
        	// With a duration of 3000 ms the counter reads 0, 1000, 2000, then 3000, so the unlock
        	// runs on every fourth pass.
        	if (duration >= jobManager.getThreadSleepDuration()) {
        		jobManager.unlockJobs(30);
        		duration = 0;
        	} else {
        		duration += 1000;
        	}
        	
            try {
                sleep(1000L);
            } catch (InterruptedException e) {
                LOG.error(e.getMessage(), e);
            }

            usedCount += 1;
        }
    }

    public void shutdown() {
        running = false;
        LOG.info("SynchronizationServer-jobUnlocker stopping at "
				+ new Date());
        try {
            join();
        } catch (InterruptedException e) {
            LOG.error(e.getMessage(), e);
        }
        interrupt();
        LOG.info("SynchronizationServer-jobUnlocker stopped at "
				+ new Date());
    }
}
