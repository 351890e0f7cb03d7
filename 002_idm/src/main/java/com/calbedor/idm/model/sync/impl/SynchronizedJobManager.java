/*
 * Keeps a database-backed queue of synchronization jobs for one object type, reached through
 * IDBAccessor, and adds an objType condition to most of its searches, counts and bulk operations.
 * Producers call insertJob, which reuses a pending row for the same user, app, operation and group
 * key instead of adding a second one. A sender calls loadJobs to fetch due jobs for its locker
 * name and app. It then reports each outcome through updateStatus, updateFail or updateDelay,
 * which move triedCount, lockedTime and followTime so that failed jobs come back later on a
 * growing delay. The remaining methods list, count, reset and delete jobs for one app or for
 * "all".
 */
package com.calbedor.idm.model.sync.impl;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.sync.ISynchronizedJobManager;
import com.calbedor.idm.model.sync.SynchronizerException;
import com.calbedor.idm.util.StringHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>
 * 同步任务管理器的实现。
 * </p>
 */
public class SynchronizedJobManager implements ISynchronizedJobManager {

	private static final String FIELD_REASON = "reason";

	/**
	 * Property names used as SearchFilter conditions in loadJobs.
	 */
	private static final String FILED_TRIED_COUNT = "triedCount";

	private static final String FILED_FOLLOW_TIME = "followTime";

	/**
	 * 已尝试次数默认值
	 */
	public static final int TRIEDCOUNT_DEFAULT = 0;

	/**
	 * Reason written whenever a job is queued again, by insertJob's reuse path, resetJob and
	 * resetJobs.
	 */
	public static final String REASON_DEFAULT = " ";

	/**
	 * Operation names; XMLProtocolBodyHandler also uses ACTION_ADDNEW as the Method it sends when
	 * a job has no operation.
	 */
	public static final String ACTION_ADDNEW = "insert";

	public static final String ACTION_DELETE = "delete";

	public static final String ACTION_UPDATE = "update";

	private static final String FIELD_ID = "id";

	/**
	 * 60 seconds
	 */
	private static final int MINUTE_MILLIS = 60 * 1000;

	/**
	 * 设置jobs重试的分钟间隔, 可以修改为自定义的间隔方式! <br />
	 */
	private int[] followMinutes = { 10, 20, 30, 40, 50, 60, 6 * 60, 12 * 60,
			24 * 60 };

	/**
	 * Property names of the lock columns; loadJobs filters on both.
	 */
	private final static String FIELD_LOCKER = "locker";

	private final static String FIELD_LOCKED_TIME = "lockedTime";

	/**
	 * -1为未锁定
	 */
	private static final Long LOCKED_TIME_DEFAULT = new Long(-1);

	public static final Map nullableProperties = new Hashtable();

	private static final String LOCKER_NAME_DEFAULT = "default";

	/**
	 * Written into reused jobs, and required in the locker column by loadJobs, so this instance
	 * only loads jobs tagged with its own name.
	 */
	private String lockerName;

	private static final Logger LOG = Logger
			.getLogger(SynchronizedJobManager.class);

	private IDBAccessor dbAccessor;

	/**
	 * 同步任务对象对应的类型
	 */
	private Class jobClass;

	/**
	 * Simple class name of the synchronized type, e.g. "Group" for Group.class; insertJob stamps
	 * it on the jobs it writes.
	 */
	private String objType;

	/**
	 * dbAccessor is checked and must not be null; objClass must not be null either, since its
	 * simple name becomes objType.
	 */
	public SynchronizedJobManager(String lockerName, IDBAccessor dbAccessor,
			Class jobClass, Class objClass) {
		if (dbAccessor == null) {
			throw new IllegalArgumentException("dbAccessor is null");
		}
		this.dbAccessor = dbAccessor;
		this.lockerName = lockerName;

		this.jobClass = SynchronizedJob.class;
		this.objType = objClass.getSimpleName();
	}

	@Override
	public void insertJob(SynchronizedJob job) throws SynchronizerException {
		// Any IdMException from the reuse path is logged and rethrown as SynchronizerException
		// code 100.
		try {
			// find a not yet succeeded job with the same userName, coAppName
			// and operation.
			SearchFilter sf = new SearchFilter();
			sf.addEqCondition("userName", job.getUserName());
			sf.addEqCondition("coAppName", job.getCoAppName());
			sf.addEqCondition("operation", job.getOperation());
			sf.addEqCondition("objType", objType);// and objType = :objType
			sf.addCondition("!=", "status", "success"); // and status
														// !=
														// :success
			SynchronizedJob searchJob = findFirstJob(sf);
			// Reuse needs a matching group key as well. Example: a pending "update" for user u1 in
			// app A is overwritten by a new "update" for u1/A with the same key, going back to
			// tosend with triedCount 0 and lockedTime -1. A different key inserts a second row
			// instead. The reused row keeps its existing followTime.
			if (searchJob != null && hasSameGroupKey(searchJob, job)) {
				// update
				searchJob.setCreatedTime(job.getCreatedTime());
				searchJob.setOperation(job.getOperation());
				searchJob.setUserName(job.getUserName());
				// Claims the reused row for this manager's locker so this instance's loadJobs can
				// pick it up.
				searchJob.setLocker(lockerName);
				searchJob.setLockedTime(LOCKED_TIME_DEFAULT);
				searchJob.setStatus("tosend");
				searchJob.setReason(REASON_DEFAULT);
				searchJob.setTriedCount(TRIEDCOUNT_DEFAULT);
				searchJob.setProperties(job.getProperties());
				searchJob.setObjType(objType);
				LOG.debug("update current synchronizedJob[" + searchJob
						+ "] with FollowTime[" + searchJob.getFollowTime()
						+ "], currentTime[" + System.currentTimeMillis() + "]");
				dbAccessor.update(searchJob);
			} else { // insert
				LOG.debug("save current job[" + job + "] with FollowTime["
						+ job.getFollowTime() + "], currentTime["
						+ System.currentTimeMillis() + "]");
				// no such job in the queue, just insert a new job
				// save the object type
				job.setObjType(objType);
				// saveJob converts its own IdMException, so the catch below only handles failures
				// of dbAccessor.update.
				saveJob(job);
			}
		} catch (IdMException e) {
			LOG.error(e.getMessage(), e);
			// Code 100 marks insert and save failures; update and delete failures use 101.
			throw new SynchronizerException(100, e.getMessage());
		}
	}

	/**
	 * Returns true when both group keys are empty or both are equal. An empty key on the found job
	 * is first filled from its groupName property, which changes that object in memory. Example:
	 * found key empty, groupName "g1", current key "g1" gives true.
	 */
	private boolean hasSameGroupKey(SynchronizedJob searchJob,
			SynchronizedJob currJob) {
		// fall back to the groupName property of the found job
		if ((StringHelper.isEmpty(searchJob.getGroupKey()))) {
			Map propertiesMap = searchJob.getPropertiesMap();
			if (propertiesMap != null && propertiesMap.size() > 0) {
				if (propertiesMap.get("groupName") != null) {
					searchJob.setGroupKey((String) propertiesMap
							.get("groupName"));
				}
			}
		}

		if (StringHelper.isEmpty(currJob.getGroupKey())
				&& StringHelper.isEmpty(searchJob.getGroupKey())) {
			return true;
		}

		// A null current key facing a non-empty found key falls through to false.
		if (currJob.getGroupKey() != null
				&& currJob.getGroupKey().equals(searchJob.getGroupKey())) {
			return true;
		}
		return false;
	}

	@Override
	public void saveJob(SynchronizedJob job) throws SynchronizerException {
		try {
			dbAccessor.save(job);
		} catch (IdMException e) {
			LOG.error(e.getMessage(), e);
			throw new SynchronizerException(100, e.getMessage());
		}
	}

	/**
	 * Matches on user and app regardless of status or operation, and returns the first row the
	 * accessor gives back, or null.
	 */
	@Override
	public SynchronizedJob findJob(String userName, String coAppName) {
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("userName", userName);
		sf.addEqCondition("coAppName", coAppName);
		sf.addEqCondition("objType", objType);
		return findFirstJob(sf);
	}

	/**
	 * lookup the first job available according to the filter given
	 * 
	 * @param sf
	 * @return
	 */
	private SynchronizedJob findFirstJob(SearchFilter sf) {
		// Overwrites any limit already set on the caller's filter. Lookup errors are logged and
		// returned as null, just like no match.
		sf.setMaxResults(1);
		try {
			List jobs = dbAccessor.findObjs(jobClass, sf);
			if (jobs.size() < 1) {
				return null;
			}
			return (SynchronizedJob) jobs.get(0);
		} catch (IdMException e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Appends the ordering and the objType condition to the caller's filter, so a filter that is
	 * reused collects them again.
	 */
	@Override
	public PagedList listJobs(SearchFilter sf) {
		// order by id desc
		sf.addDescOrder(FIELD_ID);
		sf.addEqCondition("objType", objType);
		return dbAccessor.pagedObjs(jobClass, sf);
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	/**
	 * A null job is rejected before any database call; delete failures are wrapped with code 101.
	 */
	public void deleteJob(SynchronizedJob job) throws SynchronizerException {
		if (job == null) {
			throw new SynchronizerException("job == null");
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("To delete job=" + job);
		}

		try {
			dbAccessor.delete(job);
		} catch (IdMException e) {
			LOG.error(e.getMessage(), e);
			throw new SynchronizerException(101, e.getMessage());
		}
	}

	/**
	 * Both catch blocks rethrow as code 101 with the job text appended. The stack trace of an
	 * IdMException is logged only when debug is enabled.
	 */
	@Override
	public void updateJob(SynchronizedJob job) throws SynchronizerException {
		if (job == null) {
			throw new SynchronizerException("job == null");
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("[updateJob]Job:" + job.toString());
		}
		try {
			dbAccessor.update(job);
		} catch (IdMException e) {
			if (LOG.isDebugEnabled()) {
				LOG.error(
						e.getMessage() + "{Job=" + job.toString() + "}", e);
			} else {
				LOG.error(
						e.getMessage() + "{Job=" + job.toString() + "}");
			}
			throw new SynchronizerException(101,
					e.getMessage() + "{Job=" + job.toString() + "}");
		} catch (Exception e) {
			LOG.error(e.getMessage() + "{Job=" + job.toString() + "}",
					e);
			throw new SynchronizerException(101,
					e.getMessage() + "{Job=" + job.toString() + "}");
		}
	}

	/**
	 * Looks up by id with no objType condition, and returns null when the lookup throws.
	 */
	@Override
	public SynchronizedJob get(int jobId) {
		try {
			return (SynchronizedJob) dbAccessor.findObj(jobClass, "id",
					new Integer(jobId));
		} catch (IdMException e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public int lockJobs(int count, int retriedThreshold, String coAppName) {
		return -1;
	}

	/**
	 * A job is due when its status is sending, fail or tosend, it belongs to this locker and app,
	 * its followTime is already past and its triedCount is below retriedThreshold; at most count
	 * jobs come back. The lockedTime >= -1 condition admits unlocked (-1) and locked rows alike.
	 * Example: with retriedThreshold 3, a failed job whose triedCount is 3 is no longer loaded.
	 */
	@Override
	public List loadJobs(int count, int retriedThreshold, String coAppName) {
		SearchFilter sf = new SearchFilter();
		Object[] status = { "sending", "fail", "tosend" };
		sf.addCondition("in", "status", status);
		sf.addEqCondition(FIELD_LOCKER, lockerName);
		sf.addEqCondition("coAppName", coAppName);
		sf.addCondition(">=", FIELD_LOCKED_TIME, LOCKED_TIME_DEFAULT);
		sf.addCondition("<", FILED_FOLLOW_TIME, new Long(System
				.currentTimeMillis()));
		sf.addCondition("<", FILED_TRIED_COUNT, new Long(retriedThreshold));
		sf.setStartPos(0);
		sf.setMaxResults(count);
		// oldest first, in the order the changes were made (listJobs orders newest first for the console)
		sf.addAscOrder(FIELD_ID);
		sf.addEqCondition("objType", objType);
		return dbAccessor.pagedObjs(jobClass, sf).getItems();
	}

	@Override
	public int unlockJobs(int timeout) {
		return -1;
	}

	/**
	 * Nothing is deleted when get returns null, whether the id is unknown or the lookup failed.
	 */
	@Override
	public void deleteJob(int jobId) throws IdMException {
		SynchronizedJob job = get(jobId);
		if (job != null)
			dbAccessor.delete(job);
	}

	/**
	 * Puts one job back as fresh: triedCount 0, status tosend, unlocked, and followTime set to
	 * now, so loadJobs treats it as due once the clock has moved past that instant. Unknown ids
	 * are ignored.
	 */
	@Override
	public void resetJob(int jobId) throws IdMException {
		SynchronizedJob job = get(jobId);
		if (job == null)
			return;
		job.setTriedCount(TRIEDCOUNT_DEFAULT);
		job.setStatus("tosend");
		job.setReason(REASON_DEFAULT);
		job.setLockedTime(LOCKED_TIME_DEFAULT);
		job.setFollowTime(System.currentTimeMillis());
		LOG.debug("reset job[" + job + "] with followTime ["
				+ job.getFollowTime() + "]");
		dbAccessor.update(job);
	}

	/**
	 * Counts jobs of every status for the app; totalByFilter adds objType and yields -1 when
	 * counting fails.
	 */
	@Override
	public int countJobs(String coAppName) {
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("coAppName", coAppName);
		sf.addEqCondition("objType", objType);

		return totalByFilter(sf);
	}

	/**
	 * Bulk form of resetJob as one HQL UPDATE; "all" in any case drops the app condition.
	 * includeSuccess alone limits the update to success rows, and includeFail alone to non-success
	 * rows. With both true, as in the one-argument overload, no status clause is added and every
	 * job of the type is reset. The locker column is left unchanged.
	 */
	@Override
	public void resetJobs(String coAppName, boolean includeSuccess,
			boolean includeFail) {
		Map parameters = new Hashtable();
		String resetHQL = null;
		if ("all".equalsIgnoreCase(coAppName)) {
			resetHQL = "UPDATE "
					+ jobClass.getName()
					+ " SET triedCount = :triedCount , reason = :reason , lockedTime = -1 , followTime = :followTime , status = :status WHERE objType=:objType";
		} else {
			resetHQL = "UPDATE "
					+ jobClass.getName()
					+ " SET triedCount = :triedCount , reason = :reason , lockedTime = -1 , followTime = :followTime , status = :status WHERE coAppName=:coAppName AND objType=:objType";
			parameters.put("coAppName", coAppName);
		}
		if (includeSuccess && !includeFail) {
			resetHQL += " AND status = 'success'";
		}
		if (!includeSuccess && includeFail) {
			resetHQL += " AND status != 'success'";
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("get resetHQL[" + resetHQL + "] by coAppName["
					+ coAppName + "], includeSuccess[" + includeSuccess
					+ "], includeFail[" + includeFail + "]");
		}
		parameters.put("objType", objType);
		// Each placeholder of the chosen HQL needs a parameter; coAppName is only put when the
		// query contains it.
		parameters.put("triedCount", new Long(TRIEDCOUNT_DEFAULT));
		parameters.put("followTime", new Long(System.currentTimeMillis()));
		parameters.put("reason", REASON_DEFAULT);
		parameters.put("status", "tosend");
		if (resetHQL != null) {
			dbAccessor.execute(jobClass, resetHQL, parameters);
		}
	}

	@Override
	public void resetJobs(String coAppName) {
		resetJobs(coAppName, true, true);
	}

	/**
	 * Uses the same status selection as resetJobs: success only, non-success only, or no status
	 * clause when both flags are equal. "all" deletes across apps.
	 */
	@Override
	public void deleteJobs(String coAppName, boolean includeSuccess,
			boolean includeFail) throws IdMException {
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("objType", objType);
		// 同步状态,目的在于清除已同步完成的数据

		if (includeSuccess && !includeFail) { // 只删除同步成功
			sf.addCondition("=", "status", "success");
		}

		if (!includeSuccess && includeFail) { // 只删除同步失败
			sf.addCondition("!=", "status", "success");
		}

		if ("all".equalsIgnoreCase(coAppName)) {
			dbAccessor.bulkDelete(jobClass, sf);
		} else {
			sf.addEqCondition("coAppName", coAppName);
			dbAccessor.bulkDelete(jobClass, sf);
		}
	}

	@Override
	public void deleteJobs(String coAppName) throws IdMException {
		deleteJobs(coAppName, true, true);
	}

	/**
	 * Removes every job of this object type, across all apps and statuses.
	 */
	@Override
	public void truncateJobs() throws IdMException {
		LOG.info("truncateJobs invoked. at " + new Date());
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("objType", objType);
		dbAccessor.bulkDelete(jobClass, sf);
	}

	/**
	 * Picks the delay from followMinutes by triedCount; counts at or beyond its length of 9 use
	 * the last entry, 24*60 minutes. Because updateFail increments triedCount first, the first
	 * failure (0 → 1) waits 20 minutes, and the eighth and later failures wait 1440 minutes.
	 */
	private long calcFollowTimeMillis(SynchronizedJob job) {
		long followMinute = followMinutes[followMinutes.length - 1];
		// 根据已尝试的次数查找对应的下次发送时间，该时间由triedCount从0~followMinutes.length-1
		if (job.getTriedCount() < followMinutes.length) {
			followMinute = followMinutes[(int) job.getTriedCount()];
		}
		long followTimeMillis = System.currentTimeMillis()
				+ (followMinute * MINUTE_MILLIS);

		// The delay is capped by a time on the next day, taken from the current Calendar with its
		// hour, minute and second fields set to 0 and its milliseconds left as they are. The
		// earlier of the two times is returned.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow.set(Calendar.HOUR, 0);
		tomorrow.set(Calendar.MINUTE, 0);
		tomorrow.set(Calendar.SECOND, 0);
		long tomorrowTimeMillis = tomorrow.getTimeInMillis();

		if (LOG.isDebugEnabled()) {
			LOG.debug("tomorrowTimeMillis:" + tomorrowTimeMillis
					+ ",followTimeMillis:" + followTimeMillis);
		}
		return (tomorrowTimeMillis > followTimeMillis ? followTimeMillis
				: tomorrowTimeMillis);
	}

	/**
	 * Records a failed attempt. It unlocks the job, schedules the next try from the new triedCount
	 * and stores the error text after StringHelper.adjustLength with limit 1000.
	 */
	@Override
	public void updateFail(SynchronizedJob job, String errorMessage)
			throws SynchronizerException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("[updateFail]job:" + job + ",errorMessage:"
					+ errorMessage);
		}
		job.setTriedCount(job.getTriedCount() + 1);
		// reset the locker's info
		job.setLockedTime(LOCKED_TIME_DEFAULT);
		// triedCount has already been incremented, so calcFollowTimeMillis sees the new count.
		job.setFollowTime(calcFollowTimeMillis(job));
		job.setStatus("fail");
		// reset the reason
		job.setReason(StringHelper.adjustLength(errorMessage, 1000));

		LOG.debug("update failed job[" + job + "] with followTime["
				+ job.getFollowTime() + "], reason[" + job.getReason() + "]");

		updateJob(job);
	}

	/**
	 * Counts as an attempt but leaves the status as it was, and always waits the first interval,
	 * 10 minutes, instead of the growing schedule.
	 */
	@Override
	public void updateDelay(SynchronizedJob job) throws SynchronizerException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("[updateDelay]job:" + job);
		}
		job.setTriedCount(job.getTriedCount() + 1);
		// reset the locker's info
		job.setLockedTime(LOCKED_TIME_DEFAULT);
		job.setFollowTime(System.currentTimeMillis()
				+ (followMinutes[0] * MINUTE_MILLIS));
		LOG.debug("update delayed job[" + job + "] with followTime["
				+ job.getFollowTime() + "]");
		updateJob(job);
	}

	/**
	 * Takes the newest job of the app, since listJobs orders by id descending, returns its
	 * userName and deletes that job, so each call consumes one job. Returns an empty string when
	 * the app has no jobs; a failed delete is only logged.
	 */
	@Override
	public String getUserNameByCoAppName(String coAppName) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("coAppName:" + coAppName);
		}
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("coAppName", coAppName);
		PagedList jobs = listJobs(sf);
		String userName = "";
		if (jobs.getItems().size() > 0) {
			SynchronizedJob job = (SynchronizedJob) jobs.getItems().get(0);
			if (LOG.isDebugEnabled()) {
				LOG.debug("coAppName:" + coAppName + ",userName:" + userName
						+ ",job:" + job.toString());
			}
			userName = job.getUserName();
			try {
				deleteJob(job.getId());
			} catch (IdMException e) {
				LOG.error(e.getMessage(), e);
			}
		}
		if (StringHelper.isEmpty(userName)) {
			LOG.info("coAppName:" + coAppName + ",userName is null");
		}
		return userName;
	}

	/**
	 * Deletes every job of the type for the app, or for all apps when coAppName is "all", with no
	 * status condition.
	 */
	@Override
	public void deleteJobs(String coAppName, String type) throws IdMException {
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("objType", objType);
		if (!"all".equalsIgnoreCase(coAppName)) {
			sf.addEqCondition("coAppName", coAppName);
		}

		dbAccessor.bulkDelete(jobClass, sf);
	}


	/**
	 * Releases each loaded job by recording it as a failure with reason "-": this unlocks it,
	 * bumps triedCount and reschedules it. A job that fails to update is logged and the loop goes
	 * on.
	 */
	@Override
	public int unloadJobs(List jobs) {
		int count = 0;
		for (int i = 0; i < jobs.size(); i++) {
			SynchronizedJob job = (SynchronizedJob) jobs.get(i);
			try {
				updateFail(job, "-");
			} catch (SynchronizerException e) {
				LOG.error("job:" + job.getId() + " unloaded failed:"
						+ e.getMessage(), e);
			}
		}
		return count;
	}

	/**
	 * Renames userName on queued group jobs after a group is renamed. objType is always Group's
	 * simple name, whatever type this manager holds. Any Throwable is logged and not rethrown.
	 */
	@Override
	public void updateWhileGroupNameChanged(Group oldGroup, Group newGroup)
			throws IdMException {
		String hql = "update SynchronizedJob set userName=:newUserName"
				+ " where userName=:oldUserName and objType=:objType";
		Map parameters = new HashMap();
		parameters.put("newUserName", newGroup.getGroupName());
		parameters.put("oldUserName", oldGroup.getGroupName());
		parameters.put("objType", Group.class.getSimpleName());
		try {
			int countForItsOwn = dbAccessor.execute(SynchronizedJob.class, hql,
					parameters);
			LOG.debug("success to execute [" + hql + "] , count : "
					+ countForItsOwn + " .");
		} catch (Throwable t) {
			LOG.error("failed to execute [" + hql + "] .", t);
		}
	}

	/**
	 * Adds the objType condition to the caller's filter; returns -1 when counting throws
	 * IdMException.
	 */
	@Override
	public int totalByFilter(SearchFilter sf) {
		try {
			sf.addEqCondition("objType", objType);
			return dbAccessor.getCount(jobClass, sf);
		} catch (IdMException e) {
			LOG.error(e.getMessage(), e);
			return -1;
		}
	}

	/**
	 * 更新同步任务的状态
	 * 
	 * @param job
	 * @param status
	 * @throws SynchronizerException
	 */
	@Override
	public void updateStatus(SynchronizedJob job, String status)
			throws SynchronizerException {
		if (job == null) {
			throw new SynchronizerException("job == null");
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("[updateJob status ]Job:" + job.toString() + ",status:"
					+ status);
		}

		// Only the status changes; triedCount, lock and followTime are written back as they are.
		job.setStatus(status);

		updateJob(job);
	}

}
