/*
 * Observer for the lifecycle of a SynchronizerWrapper. It hears creation and start outcomes, stop,
 * swaps of its synchronizer, job fetching, each synchronization attempt and job unloading. Success
 * and failure callbacks receive a startTime, so a listener can measure how long a job took.
 */
package com.calbedor.idm.model.sync;

import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.model.sync.impl.SynchronizerWrapper;

public interface ISynchronizerWrapperListener {
    public void onCreatedFail(String coapp, SynchronizerWrapper syncWrapper,
            ISynchronizer synchronizer, Object reason);
    public void onCreatedSuccess(String coapp, SynchronizerWrapper syncWrapper,
            ISynchronizer synchronizer);
    public void onStopped(SynchronizerWrapper syncWrapper);
    /**
     * Failure with a separate status code and message; the next overload carries a single message
     * instead.
     */
    public void onSynchronizedFail(SynchronizerWrapper syncWrapper,
            SynchronizedJob job, String statusCode, String statusMessage,
            long startTime);
    public void onSynchronizedFail(SynchronizerWrapper syncWrapper,
            SynchronizedJob job, String message, long startTime);
    public void onSynchronizedSuccess(SynchronizerWrapper syncWrapper,
            SynchronizedJob job, long startTime);
    public void onSynchronizerChanged(SynchronizerWrapper syncWrapper,
            ISynchronizer synchronizer);
    public void onStartedSuccess(String coapp, SynchronizerWrapper syncWrapper,
            ISynchronizer synchronizer);
    /**
     * A start failure passes the SynchronizerException rather than a synchronizer.
     */
    public void onStartedFail(String coapp, SynchronizerWrapper syncWrapper,
            SynchronizerException se);
    public void beforeSynchronize(SynchronizedJob job,
            SynchronizerWrapper syncWrapper, ISynchronizer synchronizer);
    public void beforeFetchJob(SynchronizerWrapper syncWrapper);
    public void afterFetchJob(SynchronizedJob job,
            SynchronizerWrapper job2Synchronize);
    public void beforeCreate(String name, String objType, boolean isCreate);
    /**
     * Reports how many jobs of an object type were unloaded for a name.
     */
    public void unloadJobs(String name, String objType, int count);
}
