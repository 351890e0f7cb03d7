/*
 * Contract for storing synchronized jobs and moving them through their states. It covers creating
 * and saving jobs, and changing their status, including failure with a message and delay. Jobs can
 * be locked and loaded in batches for an owner id, then released. Jobs can be reset or deleted
 * singly, by object type, by status or all at once. It extends IGroupRelatedObjectManager.
 */
package com.calbedor.idm.model.sync;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.service.group.IGroupRelatedObjectManager;

import java.util.List;

public interface ISynchronizedJobManager extends IGroupRelatedObjectManager {
	public void insertJob(SynchronizedJob job) throws SynchronizerException;

	public void saveJob(SynchronizedJob job) throws SynchronizerException;

	public SynchronizedJob findJob(String objType, String key);

	public PagedList listJobs(SearchFilter filter);

	public void start();

	public void stop();

	public void updateJob(SynchronizedJob job) throws SynchronizerException;

	public void updateStatus(SynchronizedJob job, String status) throws SynchronizerException;

	public SynchronizedJob get(int id);

	/**
	 * lockJobs and loadJobs both take an owner id; lockJobs limits by count and object type, and
	 * loadJobs limits by maxCount and status.
	 */
	public int lockJobs(int ownerId, int count, String objType);

	public List loadJobs(int ownerId, int maxCount, String status);

	public void deleteJob(int jobId) throws IdMException;

	public void resetJob(int jobId) throws IdMException;

	public int countJobs(String objType);

	public void resetJobs(String objType);

	/**
	 * This overload adds two flags, clearConfigIfDisabled and saveTracse, which deleteJobs also
	 * offers.
	 */
	public void resetJobs(String objType, boolean clearConfigIfDisabled, boolean saveTracse);

	public void deleteJobs(String objType) throws IdMException;

	public void deleteJobs(String objType, boolean clearConfigIfDisabled, boolean saveTracse) throws IdMException;

	public void deleteJobs(String objType, String status) throws IdMException;

	public void truncateJobs() throws IdMException;

	/**
	 * Takes an expired time, unlike the owner argument of the manager-level unlockJobs.
	 */
	public int unlockJobs(int expiredTime);

	public void updateFail(SynchronizedJob job, String synchronizedMessage) throws SynchronizerException;

	public void updateDelay(SynchronizedJob job) throws SynchronizerException;

	public String getUserNameByCoAppName(String jobCoappName);

	public int unloadJobs(List jobs);

	public int totalByFilter(SearchFilter filter);
}
