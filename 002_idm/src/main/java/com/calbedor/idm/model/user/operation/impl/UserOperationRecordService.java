/*
 * Records user operations and runs a Hadoop-based analysis pipeline over them. start takes the
 * core managers from the IDSContext and adds the LOGIN and LOGOUT operation codes if they are
 * missing. It then starts a thread that reloads operation codes into operationMap every five
 * minutes, creates import and analysis processors by class name, starts saved analysis jobs on a
 * background thread, and starts a thread that polls cluster liveness into hadoopsStatusCache. The
 * recording methods check the sys.user.operation.record switch and look up operation codes only in
 * operationMap. Most other methods pass through to a manager and write an audit log entry.
 */
package com.calbedor.idm.model.user.operation.impl;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserOperation;
import com.calbedor.idm.data.bo.UserOperationRecord;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalyser;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisJob;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisResult;
import com.calbedor.idm.data.bo.useroperation.UserOperationDataSourceConfig;
import com.calbedor.idm.data.bo.useroperation.UserOperationHadoopInfo;
import com.calbedor.idm.data.bo.useroperation.UserOperationImporter;
import com.calbedor.idm.data.service.HQL;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.IDirectoryHolder;
import com.calbedor.idm.model.coapp.CoAppManager;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.model.session.ISSOSessionManager;
import com.calbedor.idm.model.user.IUserManager;
import com.calbedor.idm.model.user.operation.IUserOperationAnalysisProcessor;
import com.calbedor.idm.model.user.operation.IUserOperationAnalysisResultViewer;
import com.calbedor.idm.model.user.operation.IUserOperationImportProcessor;
import com.calbedor.idm.model.user.operation.IUserOperationRecordService;
import com.calbedor.idm.model.user.operation.IUserOperationResultExportProcessor;
import com.calbedor.idm.model.user.operation.manager.IAnalyserInfoManager;
import com.calbedor.idm.model.user.operation.manager.IAnalysisJobManager;
import com.calbedor.idm.model.user.operation.manager.IAnalysisResultManager;
import com.calbedor.idm.model.user.operation.manager.IHadoopInfoManager;
import com.calbedor.idm.model.user.operation.manager.IUserOperationDataSourceConfigManager;
import com.calbedor.idm.model.user.operation.manager.IUserOperationImporterManager;
import com.calbedor.idm.model.user.operation.manager.IUserOperationManager;
import com.calbedor.idm.model.user.operation.manager.IUserOperationRecordManager;
import com.calbedor.idm.model.user.operation.manager.impl.UserOperationAnalyserInfoManager;
import com.calbedor.idm.model.user.operation.manager.impl.UserOperationAnalysisJobManager;
import com.calbedor.idm.model.user.operation.manager.impl.UserOperationAnalysisResultManager;
import com.calbedor.idm.model.user.operation.manager.impl.UserOperationDataSourceConfigManager;
import com.calbedor.idm.model.user.operation.manager.impl.UserOperationHadoopManager;
import com.calbedor.idm.model.user.operation.manager.impl.UserOperationImporterManager;
import com.calbedor.idm.util.ClassUtil;
import com.calbedor.idm.util.LogUtil;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.SSHUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 用户操作记录服务
 */
public class UserOperationRecordService implements IUserOperationRecordService, IContextModule, IDirectoryHolder {
	private final static Logger logger = Logger.getLogger(UserOperationRecordService.class);
	private CoAppManager coAppManager;
	private IUserManager userManager;
	private ISSOSessionManager ssoSessionManager;
	private IUserOperationManager userOperationManager;
	private IUserOperationRecordManager userOperationRecordManager;

	private IDSContext idsCtx;

	/**
	 * Cache of operation code to UserOperation. reload replaces the whole map, and the add, update
	 * and delete methods patch it in place. Every code lookup in record, recordLogin and add goes
	 * through this map, so a code that is in the database but not yet in the map is treated as
	 * unknown until the next reload.
	 */
	private Map<String, UserOperation> operationMap = new Hashtable<String, UserOperation>();

	/**
	 * Volatile, so the loader thread sees the value stop writes without extra locking. The loop
	 * reads the flag once per cycle.
	 */
	private volatile boolean operationLoadThreadDone = false;
	private Thread operationCodeLoadThread;
	private volatile boolean hadoopCheckerThreadDone = false;
	private Thread hadoopCheckerThread;
	/**
	 * Started import processors keyed by the name each processor reports. getImportProcessor maps
	 * a data source's importer row to its name and looks the processor up here, so a name whose
	 * processor was never started resolves to null.
	 */
	private ConcurrentHashMap<String, IUserOperationImportProcessor> importProcessors = new ConcurrentHashMap<String, IUserOperationImportProcessor>();
	/**
	 * Started analysis processors keyed by Hadoop info name. initAnalysisProcessor fills the map,
	 * and getAnalysisProcessor reads it before it falls back to creating a new instance.
	 */
	private Map<String, IUserOperationAnalysisProcessor> analysisProcessors = new HashMap<>();
	private IAnalyserInfoManager analyserInfoManager;
	private IAnalysisJobManager analysisJobManager;
	private IAnalysisResultManager analysisResultManager;
	private IHadoopInfoManager hadoopInfoManager;
	private IUserOperationImporterManager userOperationImporterManager;
	private IUserOperationDataSourceConfigManager userOperationDataSourceConfigManager;
	/**
	 * Last known liveness per Hadoop info id. Each isAlive(UserOperationHadoopInfo) call that gets
	 * a processor writes here, and isAliveFromCache reads it. The key set is also the list of
	 * clusters to probe when listing all Hadoop infos fails.
	 */
	private final Map<Integer, Boolean> hadoopsStatusCache = new ConcurrentHashMap<Integer, Boolean>();

	/**
	 * Only stores the context. The managers are assigned in start, not here, so start must run
	 * before the service methods are used.
	 */
	public UserOperationRecordService(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	/**
	 * The thread name ends with the context's hash code, so loaders started for different contexts
	 * can be told apart by name.
	 */
	private void loadOperationCode() {
		operationCodeLoadThread = new UserOperationCodeLoadThread();
		operationCodeLoadThread
				.setName(new StringBuilder().append("TRSIDS.UserOperationCodeLoadThread").append(idsCtx.hashCode()).toString());
		operationCodeLoadThread.start();
	}

	/**
	 * Pages through all UserOperation rows into a fresh local map and then assigns the field once.
	 * Readers therefore see either the previous map or the complete new one, never a map that is
	 * half built. The total is read once before the loop, so rows beyond that count are picked up
	 * only on the next cycle.
	 */
	private void reload() throws IdMException, InterruptedException {
		int total = totalUserOperation();

		int maxSize = 500;

		Map<String, UserOperation> map = new Hashtable<String, UserOperation>();
		// The loop steps by page size. With total = 1200 it requests offsets 0, 500 and 1000, and
		// the last page holds 200 items.
		for (int i = 0; i < total; i = i + maxSize) {
			SearchFilter newSf = SearchFilter.newSearchFilter(i, maxSize);
			PagedList pList = userOperationManager.pagedList(newSf);
			List<UserOperation> items = pList.getItems();
			// A page with null items is skipped instead of ending the scan, so the later pages
			// still load.
			if (items != null) {
				for (UserOperation operation : items) {
					map.put(operation.getOperationCode(), operation);
				}
			}
			// A 10 ms pause after each page throttles the scan: three pages for 1200 rows add 30
			// ms. An interrupt from stop during this pause leaves reload as an
			// InterruptedException.
			Thread.sleep(10);
		}
		// A single reference assignment publishes the rebuilt map. Codes not returned by the scan,
		// such as deleted ones, drop out of the cache here.
		operationMap = map;
	}

	/**
	 * Counts the rows with an HQL count query, so reload knows how many pages to request.
	 */
	private int totalUserOperation() throws IdMException {
		HQL totalHql = new HQL();
		totalHql.append("SELECT count(*) from UserOperation");
		return userOperationManager.total(totalHql);
	}

	private class UserOperationCodeLoadThread extends Thread {
		public UserOperationCodeLoadThread() {
			super();
		}

		/**
		 * Each cycle reloads and then sleeps five minutes, until stop sets
		 * operationLoadThreadDone. Any Throwable is logged and the loop checks the flag again.
		 * This includes the InterruptedException raised when stop interrupts the sleep; stop sets
		 * the flag before it interrupts, so the thread then exits.
		 */
		public void run() {
			while (!operationLoadThreadDone) {
				try {
					reload();
					sleep(5 * 60 * 1000);
				} catch (Throwable e) {
					logger.error("failed to sleep while load userOperationCode .", e);
				}
			}
		}
	}

	/**
	 * Returns null both for an unknown code and while the map is still empty, for example before
	 * the first reload finishes. Callers treat every null as an operation that was not found.
	 */
	private UserOperation getOperation(String code) {
		if (operationMap == null || operationMap.isEmpty()) {
			return null;
		}

		return operationMap.get(code);
	}

	/**
	 * Named like the loader thread, with the context's hash code as suffix.
	 */
	private void startHadoopCheckerThread() {
		hadoopCheckerThread = new hadoopCheckerThread();
		hadoopCheckerThread
				.setName(new StringBuilder().append("TRSIDS.UserOperationHadoopCheckerThread").append(idsCtx.hashCode()).toString());
		hadoopCheckerThread.start();
	}

	/**
	 * Probes every stored Hadoop info; isAlive refreshes hadoopsStatusCache as a side effect. A
	 * probe that throws IdMException is logged and the remaining probes still run. A failure of
	 * the list call itself propagates to checkHadoopsStatus.
	 */
	private void checkAllHadoopsStatus() throws IdMException {
		List<UserOperationHadoopInfo> hadoopInfos = hadoopInfoManager.list();
		for (UserOperationHadoopInfo hadoopInfo : hadoopInfos) {
			try {
				isAlive(hadoopInfo);
			} catch (IdMException e) {
				logger.error(new StringBuilder().append("failed when check hadoopInfos:[").append(hadoopInfo).append("].").toString(),
						e);
			}
		}
	}

	/**
	 * Fallback that probes again only the ids already in the cache, looking each one up by id. The
	 * map is a ConcurrentHashMap, so isAlive can write to it during this iteration without a
	 * ConcurrentModificationException.
	 */
	private void checkCachedHadoopsStatus() {
		Set<Integer> hadoopIds = hadoopsStatusCache.keySet();
		for (Integer id : hadoopIds) {
			try {
				isAlive((int) id);
			} catch (IdMException e) {
				logger.error(new StringBuilder().append("failed when check hadoopInfos, id:[").append(id).append("].").toString(), e);
			}
		}
	}

	/**
	 * Tries the full list first. If listing fails, it probes only the cached ids, so clusters seen
	 * before keep getting status updates.
	 */
	private void checkHadoopsStatus() {
		try {
			checkAllHadoopsStatus();
		} catch (IdMException e) {
			logger.error("failed when list all hadoopInfos.", e);
			checkCachedHadoopsStatus();
		}
	}

	private class hadoopCheckerThread extends Thread {
		@Override
		public void run() {
			// Same lifecycle as the operation loader: one status check and then a five-minute
			// sleep per cycle. It ends when stop sets the flag and interrupts the sleep.
			while (!hadoopCheckerThreadDone) {
				try {
					checkHadoopsStatus();
					sleep(5 * 60 * 1000);
				} catch (Throwable e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * 记录用户操作
	 * @param rc 校验请求相关信息的类
	 * @param operationCode 操作编码
	 * @param coappName 应用编码
	 * @param secretKey 密钥
	 * @param objectGUID 操作对象唯一编码
	 * @param tags 请求携带信息
	 * @return 如果记录成功 ，返回true, 否则返回false
	 */
	@Override
	public boolean record(RequestContext rc, String operationCode, String coappName, String secretKey, String objectGUID, String tags) {
		// Every recording entry point reads this switch on each call, with false as the default,
		// so nothing is recorded unless the switch is configured on.
		boolean recordOpen = idsCtx.getGlobalConfigMgr().getConfigValueAsBool("sys.user.operation.record", false);
		if (!recordOpen) {
			logger.debug("System has not open UserOperationRecord switch , return false .");
			return false;
		}

		// The null check on rc comes after the switch, so when recording is off a null context
		// just returns false without this log line.
		if (rc == null) {
			logger.info("RequestContext is null, return directly . ");
			return false;
		}
		// The timestamp is the client-supplied time from the request context. recordLogin uses the
		// server clock instead.
		long operationTime = rc.getClientTime();

		CoApp coApp = coAppManager.findCoAppByName(coappName);
		if (coApp == null) {
			logger.info(new StringBuilder().append("failed to find coapp by name [").append(coappName).append("], RequestContext [")
					.append(rc).append("], return .").toString());
			return false;
		}

		// The session is found by application name together with the application's own session id.
		// A missing session or one that is not logged in ends the call with false.
		String coSessionId = rc.getClientSessionId();
		ISSOSession session = ssoSessionManager.findSSOSession(coappName, coSessionId);
		if (session == null) {
			logger.info(
					new StringBuilder().append("failed to find session by coappName [").append(coappName).append("] and coSessionId [")
							.append(coSessionId).append("] .return .").toString());
			return false;
		}

		if (!session.isLogined()) {
			logger.info(new StringBuilder().append("CoSessionId [").append(coSessionId).append("] no login . session [").append(session)
					.append("], RequestContext [").append(rc).append("], return .").toString());
			return false;
		}

		// The user comes from the session's login name and source, not from anything the caller
		// passes, so the record is credited to whoever owns the session.
		String userName = session.getLoginUserName();
		String sourceName = session.getLoginUserSource();

		User user = null;
		// Any Throwable from the lookup is logged and turned into false, so record does not pass a
		// user-lookup failure on to its caller.
		try {
			user = userManager.findByName(userName, sourceName);
		} catch (Throwable e) {
			logger.error(new StringBuilder().append("failed to find user by userName [").append(userName).append("], sourceName [")
					.append(sourceName).append("]. . session [").append(session).append("], RequestContext [").append(rc)
					.append("], return .").toString(), e);
			return false;
		}
		if (user == null) {
			logger.info(new StringBuilder().append("Cannot find user by userName [").append(userName).append("] and sourceName [")
					.append(sourceName).append("].. session [").append(session).append("], RequestContext [").append(rc)
					.append("], return .").toString());
			return false;
		}

		// Looked up in the in-memory cache only. A code that is in the database but not yet loaded
		// into operationMap makes the call return false.
		UserOperation operation = getOperation(operationCode);
		if (operation == null) {
			logger.error(new StringBuilder().append("Cannot find operation by operationCode [").append(operationCode)
					.append("].. session [").append(session).append("], RequestContext [").append(rc).append("], return .").toString());
			return false;
		}

		// The only write in this method, reached only after every check above has passed. Session
		// id, client IP, referer and URI are all taken from the request context and the session.
		userOperationRecordManager.save(session.getId(), rc.getClientIP(), operationTime, user, coApp, operation, tags, objectGUID,
				rc.getReferURL(), rc.getUri());

		// The secret key appears in this debug line only as a fixed mask.
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder().append("succeed to save userRecord by requestContext [").append(rc)
					.append("], operationCode [").append(operationCode).append("], appName [").append(coappName).append("], secretKey [")
					.append("******").append("], objectGUID [").append(objectGUID).append("], tags [").append(tags).append("]")
					.toString());
		}
		return true;
	}

	@Override
	public PagedList pagedListOperations(SearchFilter searchFilter) {
		return userOperationManager.pagedList(searchFilter);
	}

	@Override
	public PagedList pagedList(SearchFilter searchFilter) {
		return userOperationRecordManager.pagedList(searchFilter);
	}

	@Override
	public void addUserOperation(RequestContext requestContext, UserOperation operation) {
		userOperationManager.add(operation);
		if (operationMap != null) {
			operationMap.put(operation.getOperationCode(), operation);
		}
		// Audit entry arguments: a message, the acting user name, the (byte) 4 value that every
		// audit call in this class passes, the client IP, the server session id, and a status of
		// 0, which the failure paths in addImporter and addHadoop replace with -1. The operation's
		// string form follows.
		idsCtx.getLogManager().log(new StringBuilder().append("添加操作[").append(operation.getOperationCode()).append("]").toString(),
				requestContext.getUserName(), (byte) 4, requestContext.getClientIP(),
				requestContext.getServerSessionId(), 0, "IDS", "", operation.toString(), LogUtil.getCaller(), "");
	}

	/**
	 * 获取操作记录
	 * @param operationCode 操作编码
	 * @return 如果存在该条记录，则返回该条记录，否则返回null
	 */
	@Override
	public UserOperation getUserOperation(String operationCode) {
		// Served from operationMap, so it can return null for a stored code that the cache has not
		// loaded yet.
		return getOperation(operationCode);
	}

	/**
	 * Same store-then-cache order as add. put is keyed by the operation's current code, so if an
	 * update changes the code, the old code stays in the cache until the next reload rebuilds the
	 * map.
	 */
	@Override
	public void updateUserOperation(RequestContext requestContext, UserOperation operation) {
		userOperationManager.update(operation);
		if (operationMap != null) {
			operationMap.put(operation.getOperationCode(), operation);
		}
		idsCtx.getLogManager().log(new StringBuilder().append("更新操作[").append(operation.getOperationCode()).append("]").toString(),
				requestContext.getUserName(), (byte) 4, requestContext.getClientIP(),
				requestContext.getServerSessionId(), 0, "IDS", "", operation.toString(), LogUtil.getCaller(), "");
	}

	/**
	 * Removes by code from the store and then from the cache. The audit entry has an empty object
	 * string because only the code is known here.
	 */
	@Override
	public void deleteUserOperation(RequestContext requestContext, String operationCode) {
		userOperationManager.remove(operationCode);
		if (operationMap != null) {
			operationMap.remove(operationCode);
		}
		idsCtx.getLogManager().log(new StringBuilder().append("删除操作[").append(operationCode).append("]").toString(),
				requestContext.getUserName(), (byte) 4, requestContext.getClientIP(),
				requestContext.getServerSessionId(), 0, "IDS", "", "", LogUtil.getCaller(), "");
	}

	/**
	 * 记录用户操作
	 * @param code 操作编码
	 * @param appName 应用编码
	 * @param ssoSession 登录后的session
	 * @param referURL refer
	 * @param operateURI 执行操作的uri
	 * @return 如果记录成功 ，返回true, 否则返回false
	 */
	@Override
	public boolean recordLogin(String code, String appName, ISSOSession ssoSession, String referURL, String operateURI) {
		// Finds the user from the session and delegates to the overload below. The switch is
		// checked both here and in the delegate, so when recording is off the user lookup is
		// skipped. ssoSession must be non-null here, because its getters run before the delegate's
		// null check.
		boolean recordOpen = idsCtx.getGlobalConfigMgr().getConfigValueAsBool("sys.user.operation.record", false);
		if (!recordOpen) {
			logger.debug("System has not open UserOperationRecord switch , return false .");
			return false;
		}

		String userName = ssoSession.getLoginUserName();
		String sourceName = ssoSession.getLoginUserSource();

		User user = null;
		try {
			user = userManager.findByName(userName, sourceName);
		} catch (Throwable e) {
			logger.error(new StringBuilder().append("failed to find user by userName [").append(userName).append("], sourceName [")
					.append(sourceName).append("]. . session [").append(ssoSession).append("],  return .").toString(), e);
			return false;
		}

		// A null user from the lookup is passed on; the delegate rejects it after its application
		// and session checks.
		return recordLogin(user, code, appName, ssoSession, referURL, operateURI);
	}

	/**
	 * 记录用户操作
	 * @param user 用户
	 * @param code 操作编码
	 * @param appName 应用编码
	 * @param ssoSession 登录后的session
	 * @param referURL refer
	 * @param toURI 执行操作的uri
	 * @return 如果记录成功 ，返回true, 否则返回false
	 */
	@Override
	public boolean recordLogin(User user, String code, String appName, ISSOSession ssoSession, String referURL, String toURI) {
		// Used directly by callers that already hold the User. The checks run in this order:
		// switch, application, session present, logged in, user present, operation known.
		boolean recordOpen = idsCtx.getGlobalConfigMgr().getConfigValueAsBool("sys.user.operation.record", false);
		if (!recordOpen) {
			logger.debug("System has not open UserOperationRecord switch , return false .");
			return false;
		}

		CoApp coApp = coAppManager.findCoAppByName(appName);
		if (coApp == null) {
			logger.info(new StringBuilder().append("Coapp cannot find by name [").append(appName).append("] , return .").toString());
			return false;
		}

		if (ssoSession == null) {
			logger.info(new StringBuilder().append("SSOSession [").append(ssoSession).append("] is null, return .").toString());
			return false;
		}
		// In a NoSQL-cached cluster the session is fetched again by id. The isLogined check and
		// the client IP saved below then come from the session manager's copy, not from the object
		// the caller passed.
		if (idsCtx.getServer().isNoSqlCachedCluster()) {
			ssoSession = ssoSessionManager.getSession(ssoSession.getId());
		}

		if (!ssoSession.isLogined()) {
			logger.info(new StringBuilder().append("SSOSession [").append(ssoSession).append("] no login , return .").toString());
			return false;
		}

		if (user == null) {
			logger.info(new StringBuilder().append("user is null ,SSOSession [").append(ssoSession).append("return .").toString());
			return false;
		}

		UserOperation operation = getOperation(code);
		if (operation == null) {
			logger.info(new StringBuilder().append("Cannot find operation by operationCode [").append(code).append("], return .")
					.toString());
			return false;
		}
		// Uses the server clock and the session's client IP. Tags and the object GUID are stored
		// as empty strings.
		userOperationRecordManager.save(ssoSession.getId(), ssoSession.getClientIP(), System.currentTimeMillis(), user, coApp, operation,
				"", "", referURL, toURI);

		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder().append("succeed to save user login Record by operationCode [").append(code)
					.append("], appName [").append(appName).append("].").toString());
		}

		return true;
	}

	/**
	 * 添加用户操作记录 (注意:此方法只是单纯得把对应的记录添加到数据库中。添加前，需事先构建好记录)
	 * @param record 用户操作记录
	 */
	@Override
	public void add(UserOperationRecord record) {
		// Fills in the operation name from the cache when the code is known; an unknown code keeps
		// whatever name the record already had. Store errors are logged and swallowed, so the
		// caller gets no sign of failure.
		boolean recordOpen = idsCtx.getGlobalConfigMgr().getConfigValueAsBool("sys.user.operation.record", false);
		if (!recordOpen) {
			logger.debug("System has not open UserOperationRecord switch , return  .");
			return;
		}

		String code = record.getOperationCode();
		UserOperation operation = getOperation(code);
		if (operation != null) {
			record.setOperationName(operation.getOperationName());
		}
		try {
			userOperationRecordManager.add(record);
		} catch (Throwable e) {
			logger.error(new StringBuilder().append("failed to add record [").append(record).append("].").toString(), e);
		}
	}

	/**
	 * 批量添加用户操作记录 (注意:此方法只是单纯得把对应的记录添加到数据库中。添加前，需事先构建好记录)
	 * @param records 用户操作记录列表
	 */
	@Override
	public void batchAdd(List<UserOperationRecord> records) {
		// Unlike add, this neither fills in operation names nor catches store errors. Records go
		// in exactly as built, and unchecked failures reach the caller.
		boolean recordOpen = idsCtx.getGlobalConfigMgr().getConfigValueAsBool("sys.user.operation.record", false);
		if (!recordOpen) {
			logger.debug("System has not open UserOperationRecord switch , return  .");
			return;
		}

		userOperationRecordManager.batchAdd(records);

	}

	/**
	 * Starts one analysis processor per stored Hadoop info. If the list fails or is empty,
	 * analysisProcessors stays empty, and getAnalysisProcessor then creates unregistered instances
	 * on demand.
	 */
	private void initAnalysisProcessors() {
		List<UserOperationHadoopInfo> userOperationHadoopInfos;
		try {
			userOperationHadoopInfos = hadoopInfoManager.list();
		} catch (Exception e) {
			logger.error("list UserOperationHadoopInfo failed.", e);
			return;
		}
		if (userOperationHadoopInfos == null || userOperationHadoopInfos.size() == 0) {
			return;
		}
		for (UserOperationHadoopInfo userOperationHadoopInfo : userOperationHadoopInfos) {
			initAnalysisProcessor(userOperationHadoopInfo);
		}
	}

	/**
	 * When there are no importer rows, a default Sqoop importer is created both in the store and
	 * in memory. Otherwise each row is started on its own, and a failure on one row does not stop
	 * the others.
	 */
	private void initImporters() {
		List<UserOperationImporter> importers;
		try {
			importers = userOperationImporterManager.list();
		} catch (Exception e) {
			logger.error("list UserOperationImporter failed.", e);
			return;
		}
		if (importers == null || importers.size() == 0) {
			try {
				initDefaultImporter();
			} catch (Exception e) {
				logger.error("initDefaultImporter failed.", e);
			}
			return;
		}
		for (UserOperationImporter importer : importers) {
			try {
				initImporter(importer);
			} catch (Exception e) {
				logger.error(
						new StringBuilder().append("initImporter failed, importer:[").append(importer).append("].").toString(), e);
			}
		}

	}

	/**
	 * Creates the processor from the row's class path, starts it with the context, and registers
	 * it under the name the processor reports, which may differ from the row's name. Returns null,
	 * without starting anything, when creation fails.
	 */
	private IUserOperationImportProcessor initImporter(UserOperationImporter importer) throws IdMException {
		IUserOperationImportProcessor processor = getClassInstance(importer);
		if (processor == null) {
			return null;
		}
		processor.start(idsCtx);
		importProcessors.put(processor.getName(), processor);
		return processor;
	}

	/**
	 * Returns null for a null importer, a failed creation or a null instance, so callers see the
	 * same null for every failure. The cast throws ClassCastException when the configured class
	 * does not implement the import processor interface.
	 */
	@SuppressWarnings("rawtypes")
	private IUserOperationImportProcessor getClassInstance(UserOperationImporter importer) {
		if (importer == null) {
			return null;
		}
		Object processor;
		try {
			processor = ClassUtil.getInstanceByClassName(importer.getClassPath());
		} catch (IdMException e) {
			return null;
		}
		if (processor == null) {
			return null;
		}
		return (IUserOperationImportProcessor) processor;
	}

	/**
	 * Returns the processor registered under the Hadoop info's name if there is one. Otherwise it
	 * creates a fresh instance from the configured class and returns it without starting or
	 * registering it; only initAnalysisProcessor does those two steps.
	 */
	private IUserOperationAnalysisProcessor getAnalysisProcessor(UserOperationHadoopInfo userOperationHadoopInfo) {
		if (userOperationHadoopInfo == null) {
			return null;
		}
		IUserOperationAnalysisProcessor analysisProcessor = analysisProcessors.get(userOperationHadoopInfo.getName());
		if (analysisProcessor != null) {
			return analysisProcessor;
		}
		Object processor;
		try {
			processor = ClassUtil.getInstanceByClassName(userOperationHadoopInfo.getAnalysisProcessorClass());
		} catch (IdMException e) {
			return null;
		}
		if (processor == null) {
			return null;
		}
		return (IUserOperationAnalysisProcessor) processor;
	}

	/**
	 * Starts the processor before anything is saved. If creation fails, nothing is persisted and
	 * the audit entry is written with status -1.
	 */
	@Override
	public boolean addImporter(RequestContext requestContext, UserOperationImporter importer) throws IdMException {
		IUserOperationImportProcessor importProcessor = initImporter(importer);
		if (importProcessor == null) {
			idsCtx.getLogManager().log(new StringBuilder().append("添加导入器[").append(importer.getDisplayName()).append("]").toString(),
					requestContext.getUserName(), (byte) 4, requestContext.getClientIP(),
					requestContext.getServerSessionId(), -1, "IDS", "", importer.toString(), LogUtil.getCaller(), "");
			return false;
		}
		// The row's name is replaced with the processor's own name. getImportProcessor looks up
		// importProcessors by the row's name, so it can then find this processor.
		importer.setName(importProcessor.getName());
		userOperationImporterManager.add(importer);
		idsCtx.getLogManager().log(new StringBuilder().append("添加导入器[").append(importer.getDisplayName()).append("]").toString(),
				requestContext.getUserName(), (byte) 4, requestContext.getClientIP(),
				requestContext.getServerSessionId(), 0, "IDS", "", importer.toString(), LogUtil.getCaller(), "");
		return true;
	}

	/**
	 * Saves the row and then starts the processor. The in-memory key SQOOP_IMPORTER matches the
	 * row name, so data sources that point at this importer resolve through getImportProcessor.
	 */
	private void initDefaultImporter() throws IdMException {
		UserOperationImporter importer = new UserOperationImporter();
		importer.setClassPath(SqoopImportProcessor.class.getName());
		importer.setCreatedUserName("SYSTEM");
		importer.setDisplayName("");
		importer.setName("SQOOP_IMPORTER");

		userOperationImporterManager.add(importer);

		IUserOperationImportProcessor sqoopProcessor = new SqoopImportProcessor();
		sqoopProcessor.start(idsCtx);
		importProcessors.put("SQOOP_IMPORTER", sqoopProcessor);
	}

	/**
	 * Works like addImporter: start the processor, then save, then audit. The liveness probe runs
	 * on a new thread, so this call returns without waiting for the remote check. The probe's
	 * result goes into hadoopsStatusCache, and any error is only logged.
	 */
	@Override
	public boolean addHadoop(RequestContext requestContext, UserOperationHadoopInfo userOperationHadoopInfo) throws IdMException {
		IUserOperationAnalysisProcessor analysisProcessor = initAnalysisProcessor(userOperationHadoopInfo);
		if (analysisProcessor == null) {
			idsCtx.getLogManager().log(new StringBuilder().append("添加计算节点[").append(userOperationHadoopInfo.getName()).append("]")
					.toString(), requestContext.getUserName(), (byte) 4, requestContext.getClientIP(),
					requestContext.getServerSessionId(), -1, "IDS", "", userOperationHadoopInfo.toString(), LogUtil.getCaller(), "");
			return false;
		}
		hadoopInfoManager.add(userOperationHadoopInfo);
		idsCtx.getLogManager().log(new StringBuilder().append("添加计算节点[").append(userOperationHadoopInfo.getName()).append("]")
				.toString(), requestContext.getUserName(), (byte) 4, requestContext.getClientIP(),
				requestContext.getServerSessionId(), 0, "IDS", "", userOperationHadoopInfo.toString(), LogUtil.getCaller(), "");
		new Thread() {
			@Override
			public void run() {
				try {
					UserOperationRecordService.this.isAlive(userOperationHadoopInfo);
				} catch (Throwable e) {
					logger.error(
							new StringBuilder().append("error when check hadoop status at add time, hadoopInfo:[")
									.append(userOperationHadoopInfo).append("]").toString(),
							e);
				}
			}

		}.start();
		return true;
	}

	/**
	 * If a processor is already registered under this name, getAnalysisProcessor returns it, start
	 * is called on that same instance again, and put stores it back. Otherwise a new instance is
	 * started and registered.
	 */
	private IUserOperationAnalysisProcessor initAnalysisProcessor(UserOperationHadoopInfo userOperationHadoopInfo) {
		IUserOperationAnalysisProcessor analysisProcessor = getAnalysisProcessor(userOperationHadoopInfo);
		if (analysisProcessor == null) {
			return null;
		}
		analysisProcessor.start(idsCtx, userOperationHadoopInfo);
		analysisProcessors.put(userOperationHadoopInfo.getName(), analysisProcessor);
		return analysisProcessor;
	}

	/**
	 * Starts every stored job on a background thread, so start does not wait on analyser uploads.
	 * A failure on one job is logged and the next job is tried. Jobs run under a local request
	 * context.
	 */
	private void initJobs() {
		new Thread() {
			@Override
			public void run() {
				List<UserOperationAnalysisJob> jobs;
				try {
					jobs = analysisJobManager.list();
				} catch (Exception e) {
					logger.error("list UserOperationAnalysisJob failed.", e);
					return;
				}
				for (UserOperationAnalysisJob job : jobs) {
					try {
						startJob(RequestContext.getLocalRequestContext(""), job);
						recordDebug(new StringBuilder().append("success to startJob [").append(job).append("].").toString());
					} catch (Exception e) {
						logger.error(
								new StringBuilder().append("start job failed, job:[").append(job).append("].").toString(), e);
					}
				}
			}

		}.start();
	}

	/**
	 * Runs the cluster's hadoop fs -ls over SSH with the stored connection settings and returns
	 * its standard output. The command path is "/" + filePath + "/bin/hadoop", so a filePath of
	 * opt/hadoop gives /opt/hadoop/bin/hadoop fs -ls.
	 */
	@Override
	public String getHdfsFiles(int hadoopId) throws IdMException {
		UserOperationHadoopInfo userOperationHadoopInfo = hadoopInfoManager.get(hadoopId);
		return SSHUtil
				.executeCmd(userOperationHadoopInfo.getConnectionIP(), userOperationHadoopInfo.getConnectionUserName(),
						userOperationHadoopInfo.getConnectionPassword(),
						new StringBuilder().append("/").append(userOperationHadoopInfo.getFilePath()).append("/bin/hadoop fs -ls")
								.toString())
				.getStdOutputString();
	}

	/**
	 * Looks up the info by id and probes it live, which also refreshes the cache.
	 */
	@Override
	public boolean isAlive(int hadoopId) throws IdMException {
		return isAlive(hadoopInfoManager.get(hadoopId));
	}

	/**
	 * Returns false without touching the cache when no processor can be obtained, so that cluster
	 * keeps whatever status was cached before.
	 */
	private boolean isAlive(UserOperationHadoopInfo userOperationHadoopInfo) throws IdMException {
		IUserOperationAnalysisProcessor analysisProcessor = getAnalysisProcessor(userOperationHadoopInfo);
		if (analysisProcessor == null) {
			return false;
		}
		boolean isAlive = analysisProcessor.isAlive();
		hadoopsStatusCache.put(userOperationHadoopInfo.getId(), isAlive);
		return isAlive;

	}

	/**
	 * Never probes. An id that was never checked and an id last seen down both read as false.
	 */
	@Override
	public boolean isAliveFromCache(int hadoopId) {
		Boolean isAlive = hadoopsStatusCache.get(hadoopId);
		if (isAlive == null || !isAlive) {
			return false;
		}
		return true;
	}

	/**
	 * Uploads the analyser to the job's cluster first, and starts a scheduled
	 * AnalysisSchedulingJob only if the upload reports success. Data sources are resolved after
	 * the upload, so a job with bad data source ids throws IdMException to the caller after its
	 * analyser has already been uploaded.
	 */
	@Override
	public boolean startJob(RequestContext requestContext, UserOperationAnalysisJob job) throws IdMException {
		int analyserId = job.getAnalyserId();
		int hadoopId = job.getHadoopId();

		UserOperationHadoopInfo userOperationHadoopInfo = hadoopInfoManager.get(hadoopId);
		UserOperationAnalyser analyser = analyserInfoManager.get(analyserId);
		boolean uploadResult;
		try {
			// A null processor, or any exception from the upload, lands in this catch and the
			// method returns false.
			uploadResult = getAnalysisProcessor(userOperationHadoopInfo).uploadAnalyser(analyser, userOperationHadoopInfo);
		} catch (Throwable e) {
			logger.error(
					new StringBuilder().append("failed to get processor by hadoopInfo[").append(userOperationHadoopInfo)
							.append("] to uploadAnalyser[").append(analyser).append("] .").toString(),
					e);
			return false;
		}
		if (!uploadResult) {
			logger.info(new StringBuilder().append("failed to upload analyser [").append(analyserId)
					.append("] to hadoop .cannot start job .").toString());
			return false;
		}
		// Passes null as the result and calls startJob. ExecuteJobAtOnceThread instead passes the
		// result row created by executeJob and calls executeJob.
		AnalysisSchedulingJob analysisJob = new AnalysisSchedulingJob(idsCtx, getUserOperationDataSourceConfigs(job),
				getAnalysisProcessor(userOperationHadoopInfo), job, null);
		analysisJob.startJob();
		return true;
	}

	/**
	 * Saves the job, starts it on a separate thread, and writes the audit entry without waiting.
	 * The audit's success status therefore reflects only the save; a failure to start shows up
	 * only in the server log.
	 */
	@Override
	public void addAndInitJob(RequestContext requestContext, UserOperationAnalysisJob job) throws IdMException {
		analysisJobManager.add(job);

		new Thread() {
			@Override
			public void run() {
				try {
					startJob(requestContext, job);
				} catch (IdMException e) {
					logger.error(new StringBuilder().append("failed to init job: ").append(job).toString(), e);
				}
			}

		}.start();
		idsCtx.getLogManager().log(new StringBuilder().append("添加分析任务[").append(job.getDisplayName()).append("]").toString(),
				requestContext.getUserName(), (byte) 4, requestContext.getClientIP(),
				requestContext.getServerSessionId(), 0, "IDS", "", job.toString(), LogUtil.getCaller(), "");
	}

	/**
	 * Writes at debug level only when debug is on. Callers still build the message string before
	 * calling.
	 */
	void recordDebug(String recordInfo) {
		if (logger.isDebugEnabled()) {
			logger.debug(recordInfo);
		}
	}

	/**
	 * Saves a result row first so the caller gets it back at once, then runs the job on a new
	 * thread that updates the same row. The name is jobId_now and the display name is
	 * jobDisplayName_now, so job 7 with now = 123456 gets the name 7_123456.
	 */
	@Override
	public UserOperationAnalysisResult executeJob(RequestContext requestContext, UserOperationAnalysisJob job) throws IdMException {
		recordDebug(new StringBuilder().append("executeJob [").append(job).append("] atOnce.").toString());
		long now = System.currentTimeMillis();
		UserOperationAnalysisResult result = new UserOperationAnalysisResult();
		result.setAnalyserId(job.getAnalyserId());
		result.setCreatedUserName(requestContext.getUserName());
		result.setDisplayName(new StringBuilder().append(job.getDisplayName()).append("_").append(now).toString());
		result.setJobId(job.getId());
		result.setName(new StringBuilder().append(job.getId()).append("_").append(now).toString());

		analysisResultManager.add(result);

		Thread executeJobAtOnceThread = new ExecuteJobAtOnceThread(job, result);
		executeJobAtOnceThread.setName("executeUserOperationAnalysisJobAtOnceThread");
		executeJobAtOnceThread.start();
		idsCtx.getLogManager().log(new StringBuilder().append("立即执行任务[").append(job.getDisplayName()).append("]").toString(),
				requestContext.getUserName(), (byte) 4, requestContext.getClientIP(),
				requestContext.getServerSessionId(), 0, "IDS", "", job.toString(), LogUtil.getCaller(), "");
		return result;
	}

	/**
	 * Parses the comma-separated id list and resolves each id to a data source with its import
	 * processor attached. An empty list, an unknown id or an importer without a started processor
	 * makes the whole call throw IdMException, so it never returns a partial list. For "3,5" it
	 * returns configs 3 and 5 in that order.
	 */
	@Override
	public List<UserOperationDataSourceConfig> getUserOperationDataSourceConfigs(UserOperationAnalysisJob job) throws IdMException {
		List<UserOperationDataSourceConfig> dataSources = new ArrayList<UserOperationDataSourceConfig>();
		String dataSourceIds = job.getDataSourceIds();
		if (StringHelper.isEmpty(dataSourceIds)) {
			throw new IdMException("UserOperationAnalysisJob.dataSourceIds is empty.");
		}
		String[] dataSourceIdsArray = dataSourceIds.split(",");
		for (String dataSourceIdString : dataSourceIdsArray) {
			int dataSourceId = StringHelper.parseInt(dataSourceIdString);
			UserOperationDataSourceConfig dataSource = getDataSourceConfig(dataSourceId);
			if (dataSource == null) {
				throw new IdMException(new StringBuilder().append("null UserOperationDataSource, id:[").append(dataSourceId)
						.append("], dataSourceIds:[").append(dataSourceIds).append("]").toString());
			}
			// Resolution goes from importer id to importer row, to the row's name, to the started
			// processor in importProcessors.
			IUserOperationImportProcessor importProcessor = getImportProcessor(dataSource.getImporterId());
			if (importProcessor == null) {
				throw new IdMException(new StringBuilder().append("null IUserOperationImportProcessor, id:[")
						.append(dataSource.getImporterId()).append("]").toString());
			}
			dataSource.setImportProcessor(importProcessor);
			dataSources.add(dataSource);
		}
		return dataSources;
	}

	/**
	 * A lookup error and a missing row both turn into null, which the caller reports as a missing
	 * processor.
	 */
	private IUserOperationImportProcessor getImportProcessor(int importerId) {
		UserOperationImporter importer;
		try {
			importer = getImporter(importerId);
		} catch (IdMException e) {
			logger.error(
					new StringBuilder().append("failed to get importer by importerId[").append(importerId).append("]").toString(), e);
			return null;
		}
		if (importer == null) {
			return null;
		}
		return importProcessors.get(importer.getName());
	}

	/**
	 * Runs one job at once against the result row created by executeJob. A failure to load the
	 * cluster, the analyser or the data sources marks the row INIT_TASK_FAILED and ends the
	 * thread. The upload's boolean result is ignored here, unlike in startJob.
	 */
	class ExecuteJobAtOnceThread extends Thread {
		private UserOperationAnalysisJob job;
		private UserOperationAnalysisResult result;

		public ExecuteJobAtOnceThread(UserOperationAnalysisJob job, UserOperationAnalysisResult result) {
			this.job = job;
			this.result = result;
		}

		@Override
		public void run() {
			int analyserId = job.getAnalyserId();
			int hadoopId = job.getHadoopId();

			UserOperationHadoopInfo userOperationHadoopInfo = null;
			try {
				userOperationHadoopInfo = hadoopInfoManager.get(hadoopId);
			} catch (Throwable e) {
				logger.error(
						new StringBuilder().append("error to find hadoop by hadoopId [").append(hadoopId).append("] .").toString(), e);
				// The status is written through the update helper below, so a failed update is
				// only logged and the thread still ends.
				result.setTaskStatusEnum(UserOperationAnalysisResult.TaskStatus.INIT_TASK_FAILED);
				safeUpdateResult(result);
				return;
			}
			UserOperationAnalyser analyserInfo = null;
			try {
				analyserInfo = analyserInfoManager.get(analyserId);
			} catch (Throwable e) {
				logger.error(
						new StringBuilder().append("error to find analyser by analyserId [").append(analyserId).append("] .").toString(),
						e);
				result.setTaskStatusEnum(UserOperationAnalysisResult.TaskStatus.INIT_TASK_FAILED);
				safeUpdateResult(result);
				return;
			}
			try {
				getAnalysisProcessor(userOperationHadoopInfo).uploadAnalyser(analyserInfo, userOperationHadoopInfo);
			} catch (Throwable e) {
				logger.error(new StringBuilder().append("failed to upload analyser to hadoop while execute job [").append(job)
						.append("] atOnce.").toString(), e);
				//uploadAnalyser may cost exception, but can execute.
			}
			List<UserOperationDataSourceConfig> dataSources;
			try {
				dataSources = getUserOperationDataSourceConfigs(job);
			} catch (IdMException e) {
				logger.error(new StringBuilder().append("failed to get UserOperationDataSources from job [").append(job)
						.append("] atOnce.").toString(), e);
				result.setTaskStatusEnum(UserOperationAnalysisResult.TaskStatus.INIT_TASK_FAILED);
				safeUpdateResult(result);
				return;
			}
			// Once the job has been built, this thread sets no further status on the result. An
			// exception from executeJob is only logged here and does not mark the row as failed.
			AnalysisSchedulingJob analysisJob = new AnalysisSchedulingJob(idsCtx, dataSources,
					getAnalysisProcessor(userOperationHadoopInfo), job, result);
			try {
				analysisJob.executeJob();
			} catch (Throwable e) {
				logger.error(
						new StringBuilder().append("failed to execute job [").append(job).append("] atOnce.").toString(), e);
			}
		}
	}

	/**
	 * Wraps the update so that any Throwable is logged instead of escaping the worker thread.
	 */
	private void safeUpdateResult(UserOperationAnalysisResult result) {
		try {
			analysisResultManager.update(result);
		} catch (Throwable t) {
			logger.error(new StringBuilder().append("error to update result [").append(result).append("].").toString(), t);

		}
	}

	/**
	 * Loads the result's job, creates its exporter class, runs the export against the job's
	 * cluster, and saves EXPORT_DATA_END or EXPORT_DATA_FAILED on the result. An empty exporter
	 * class returns false without touching the result. Any Throwable inside the try, including a
	 * failed status update, is logged and returns false with no audit entry.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public boolean export(RequestContext requestContext, UserOperationAnalysisResult result) throws IdMException {
		int jobId = result.getJobId();
		UserOperationAnalysisJob job = getJob(jobId);
		String exporterClass = job.getExporterClass();
		if (StringHelper.isEmpty(exporterClass)) {
			logger.error(new StringBuilder().append("failed to export for result [").append(result)
					.append("] cause exporterClass is empty.").toString());
			return false;
		}
		try {
			UserOperationHadoopInfo hadoop = idsCtx.getServiceContext().getUserOperationRecordService().getHadoop(job.getHadoopId());
			IUserOperationResultExportProcessor exportProcessor = (IUserOperationResultExportProcessor) ClassUtil
					.getInstanceByClassName(job.getExporterClass());
			boolean exportResult = exportProcessor.export(result, job, hadoop);
			// The status follows the exporter's boolean, and the audit status below mirrors it as
			// 0 or -1.
			result.setTaskStatusEnum(exportResult ? UserOperationAnalysisResult.TaskStatus.EXPORT_DATA_END
					: UserOperationAnalysisResult.TaskStatus.EXPORT_DATA_FAILED);
			updateResult(requestContext, result);
			idsCtx.getLogManager().log(new StringBuilder().append("导出分析结果[").append(result.getDisplayName()).append("]").toString(),
					requestContext.getUserName(), (byte) 4, requestContext.getClientIP(),
					requestContext.getServerSessionId(), exportResult ? 0 : -1, "IDS", "", result.toString(), LogUtil.getCaller(),
					"");
			return exportResult;
		} catch (Throwable e) {
			logger.error(new StringBuilder().append("failed to get instance by exporterClass[").append(job.getExporterClass())
					.append("]").toString(), e);
			return false;
		}
	}

	/**
	 * Same lookup as getUserOperationAnalysisResult further down.
	 */
	@Override
	public UserOperationAnalysisResult getResult(int resultId) throws IdMException {
		return analysisResultManager.get(resultId);
	}

	@Override
	public UserOperationAnalysisResult getResultByName(String name) throws IdMException {
		return analysisResultManager.get(name);
	}

	@Override
	public UserOperationHadoopInfo getHadoop(int hadoopId) throws IdMException {
		return hadoopInfoManager.get(hadoopId);
	}

	@Override
	public UserOperationHadoopInfo getHadoop(String name) throws IdMException {
		return hadoopInfoManager.get(name);
	}

	@Override
	public List<UserOperationHadoopInfo> listHadoops() throws IdMException {
		return hadoopInfoManager.list();
	}

	@Override
	public UserOperationImporter getImporter(int importerId) throws IdMException {
		return userOperationImporterManager.get(importerId);
	}

	@Override
	public List<UserOperationImporter> listImporters() throws IdMException {
		return userOperationImporterManager.list();
	}

	@Override
	public UserOperationAnalysisJob getJob(int jobId) throws IdMException {
		return analysisJobManager.get(jobId);
	}

	@Override
	public List<UserOperationAnalysisJob> listJobs() throws IdMException {
		return analysisJobManager.list();
	}

	@Override
	public UserOperationAnalyser getAnalyser(int analyserId) throws IdMException {
		return analyserInfoManager.get(analyserId);
	}

	@Override
	public void addUserOperationAnalyser(RequestContext requestContext, UserOperationAnalyser analyser) throws IdMException {
		analyserInfoManager.add(analyser);
		idsCtx.getLogManager().log(new StringBuilder().append("添加分析算法[").append(analyser.getDisplayName()).append("]").toString(),
				requestContext.getUserName(), (byte) 4, requestContext.getClientIP(),
				requestContext.getServerSessionId(), 0, "IDS", "", analyser.toString(), LogUtil.getCaller(), "");
	}

	@Override
	public List<UserOperationAnalyser> listAnalysers() throws IdMException {
		return analyserInfoManager.list();
	}

	/**
	 * Saves a result and writes an audit entry. executeJob saves its own result row directly
	 * through the manager instead.
	 */
	@Override
	public void addResult(RequestContext requestContext, UserOperationAnalysisResult result) throws IdMException {
		analysisResultManager.add(result);
		idsCtx.getLogManager().log(new StringBuilder().append("生成分析结果[").append(result.getDisplayName()).append("]").toString(),
				requestContext.getUserName(), (byte) 4, requestContext.getClientIP(),
				requestContext.getServerSessionId(), 0, "IDS", "", result.toString(), LogUtil.getCaller(), "");
	}

	@Override
	public UserOperationAnalysisResult getUserOperationAnalysisResult(int resultId) throws IdMException {
		return analysisResultManager.get(resultId);
	}

	@Override
	public List<UserOperationAnalysisResult> listResults() throws IdMException {
		return analysisResultManager.list();
	}

	/**
	 * Only the stored row changes here; no analysis processor is restarted or registered again.
	 */
	@Override
	public void updateHadoop(RequestContext requestContext, UserOperationHadoopInfo userOperationHadoopInfo) throws IdMException {
		hadoopInfoManager.update(userOperationHadoopInfo);
		idsCtx.getLogManager().log(new StringBuilder().append("更新计算节点[").append(userOperationHadoopInfo.getName()).append("]")
				.toString(), requestContext.getUserName(), (byte) 4, requestContext.getClientIP(),
				requestContext.getServerSessionId(), 0, "IDS", "", userOperationHadoopInfo.toString(), LogUtil.getCaller(), "");
	}

	/**
	 * Only the stored row changes here; the import processor already in importProcessors is not
	 * restarted.
	 */
	@Override
	public void updateImporter(RequestContext requestContext, UserOperationImporter importer) throws IdMException {
		userOperationImporterManager.update(importer);
		idsCtx.getLogManager().log(new StringBuilder().append("更新导入器[").append(importer.getDisplayName()).append("]").toString(),
				requestContext.getUserName(), (byte) 4, requestContext.getClientIP(),
				requestContext.getServerSessionId(), 0, "IDS", "", importer.toString(), LogUtil.getCaller(), "");
	}

	/**
	 * Only the stored job changes here; no job is started or restarted.
	 */
	@Override
	public void updateJob(RequestContext requestContext, UserOperationAnalysisJob job) throws IdMException {
		analysisJobManager.update(job);
		idsCtx.getLogManager().log(new StringBuilder().append("更新分析任务[").append(job.getDisplayName()).append("]").toString(),
				requestContext.getUserName(), (byte) 4, requestContext.getClientIP(),
				requestContext.getServerSessionId(), 0, "IDS", "", job.toString(), LogUtil.getCaller(), "");
	}

	@Override
	public void updateAnalyser(RequestContext requestContext, UserOperationAnalyser analyser) throws IdMException {
		analyserInfoManager.update(analyser);
		idsCtx.getLogManager().log(new StringBuilder().append("更新分析算法[").append(analyser.getDisplayName()).append("]").toString(),
				requestContext.getUserName(), (byte) 4, requestContext.getClientIP(),
				requestContext.getServerSessionId(), 0, "IDS", "", analyser.toString(), LogUtil.getCaller(), "");
	}

	@Override
	public PagedList pagedListResult(SearchFilter sf) throws IdMException {
		return analysisResultManager.pagedResults(sf);
	}

	/**
	 * Reads the row first so the audit entry can name what was deleted. A missing id returns
	 * quietly with no audit entry. The processor registered for this cluster and its cached status
	 * stay in memory.
	 */
	@Override
	public void deleteHadoop(RequestContext requestContext, int id) throws IdMException {
		UserOperationHadoopInfo userOperationHadoopInfo = hadoopInfoManager.get(id);
		if (userOperationHadoopInfo == null) {
			return;
		}
		hadoopInfoManager.delete(id);
		idsCtx.getLogManager().log(new StringBuilder().append("删除计算节点[").append(userOperationHadoopInfo.getName()).append("]")
				.toString(), requestContext.getUserName(), (byte) 4, requestContext.getClientIP(),
				requestContext.getServerSessionId(), 0, "IDS", "", userOperationHadoopInfo.toString(), LogUtil.getCaller(), "");
	}

	/**
	 * Same read-then-delete pattern. The processor started for this importer stays registered in
	 * importProcessors.
	 */
	@Override
	public void deleteImporter(RequestContext requestContext, int id) throws IdMException {
		UserOperationImporter importer = userOperationImporterManager.get(id);
		if (importer == null) {
			return;
		}
		userOperationImporterManager.delete(id);
		idsCtx.getLogManager().log(new StringBuilder().append("删除导入器[").append(importer.getDisplayName()).append("]").toString(),
				requestContext.getUserName(), (byte) 4, requestContext.getClientIP(),
				requestContext.getServerSessionId(), 0, "IDS", "", importer.toString(), LogUtil.getCaller(), "");
	}

	@Override
	public PagedList pagedListHadoops(SearchFilter searchFilter) {
		return hadoopInfoManager.pagedList(searchFilter);
	}

	@Override
	public PagedList pagedListImporters(SearchFilter searchFilter) {
		return userOperationImporterManager.pagedList(searchFilter);
	}

	@Override
	public PagedList pagedListAnalysers(SearchFilter searchFilter) {
		return analyserInfoManager.pagedList(searchFilter);
	}

	@Override
	public PagedList pagedListJobs(SearchFilter searchFilter) {
		return analysisJobManager.pagedList(searchFilter);
	}

	@Override
	public void deleteAnalyser(RequestContext requestContext, int id) throws IdMException {
		UserOperationAnalyser analyser = analyserInfoManager.get(id);
		if (analyser == null) {
			return;
		}
		analyserInfoManager.delete(id);
		idsCtx.getLogManager().log(new StringBuilder().append("删除分析算法[").append(analyser.getDisplayName()).append("]").toString(),
				requestContext.getUserName(), (byte) 4, requestContext.getClientIP(),
				requestContext.getServerSessionId(), 0, "IDS", "", analyser.toString(), LogUtil.getCaller(), "");
	}

	/**
	 * Deletes the stored row with the same read-first pattern; nothing is done here to any job
	 * already started from it.
	 */
	@Override
	public void deleteJob(RequestContext requestContext, int id) throws IdMException {
		UserOperationAnalysisJob job = analysisJobManager.get(id);
		if (job == null) {
			return;
		}
		analysisJobManager.delete(id);
		idsCtx.getLogManager().log(new StringBuilder().append("删除分析任务[").append(job.getDisplayName()).append("]").toString(),
				requestContext.getUserName(), (byte) 4, requestContext.getClientIP(),
				requestContext.getServerSessionId(), 0, "IDS", "", job.toString(), LogUtil.getCaller(), "");
	}

	/**
	 * Unlike the other updates, this writes no audit entry; export uses it to save the result's
	 * status.
	 */
	@Override
	public void updateResult(RequestContext requestContext, UserOperationAnalysisResult result) throws IdMException {
		analysisResultManager.update(result);
	}

	@Override
	public void addDataSourceConfig(RequestContext requestContext, UserOperationDataSourceConfig dataSource) throws IdMException {
		userOperationDataSourceConfigManager.add(dataSource);
		idsCtx.getLogManager().log(new StringBuilder().append("添加分析数据源配置[").append(dataSource.getDisplayName()).append("]").toString(),
				requestContext.getUserName(), (byte) 4, requestContext.getClientIP(),
				requestContext.getServerSessionId(), 0, "IDS", "", dataSource.toString(), LogUtil.getCaller(), "");
	}

	@Override
	public void updateDataSourceConfig(RequestContext requestContext, UserOperationDataSourceConfig dataSource) throws IdMException {
		userOperationDataSourceConfigManager.update(dataSource);
		idsCtx.getLogManager().log(new StringBuilder().append("更新分析数据源配置[").append(dataSource.getDisplayName()).append("]").toString(),
				requestContext.getUserName(), (byte) 4, requestContext.getClientIP(),
				requestContext.getServerSessionId(), 0, "IDS", "", dataSource.toString(), LogUtil.getCaller(), "");
	}

	@Override
	public void deleteDataSourceConfig(RequestContext requestContext, int id) throws IdMException {
		UserOperationDataSourceConfig dataSource = userOperationDataSourceConfigManager.get(id);
		if (dataSource == null) {
			return;
		}
		userOperationDataSourceConfigManager.delete(id);
		idsCtx.getLogManager().log(new StringBuilder().append("删除分析数据源配置[").append(dataSource.getDisplayName()).append("]").toString(),
				requestContext.getUserName(), (byte) 4, requestContext.getClientIP(),
				requestContext.getServerSessionId(), 0, "IDS", "", dataSource.toString(), LogUtil.getCaller(), "");
	}

	@Override
	public PagedList pagedListDataSourceConfigs(SearchFilter searchFilter) {
		return userOperationDataSourceConfigManager.pagedList(searchFilter);
	}

	@Override
	public List<UserOperationDataSourceConfig> listUserOperationDataSourceConfigs() throws IdMException {
		return userOperationDataSourceConfigManager.list();
	}

	@Override
	public UserOperationDataSourceConfig getDataSourceConfig(int dataSourceId) throws IdMException {
		return userOperationDataSourceConfigManager.get(dataSourceId);
	}

	@Override
	public String getRemoteStdLog(UserOperationAnalysisResult result) throws IdMException {
		return getRemoteLog(result, result.getStdlogName());
	}

	@Override
	public String getRemoteErrLog(UserOperationAnalysisResult result) throws IdMException {
		return getRemoteLog(result, result.getErrlogName());
	}

	/**
	 * Reads a log file from the job's cluster by running cat over SSH and decoding the output with
	 * the cluster's charset. A missing job or cluster returns a localized message instead of log
	 * text.
	 */
	private String getRemoteLog(UserOperationAnalysisResult result, String logName) throws IdMException {
		UserOperationAnalysisJob job = analysisJobManager.get(result.getJobId());
		if (job == null) {
			return idsCtx.getMessage("trsids.user.operation.analysis.job_null");
		}
		UserOperationHadoopInfo hadoopInfo = hadoopInfoManager.get(job.getHadoopId());
		if (hadoopInfo == null) {
			return idsCtx.getMessage("trsids.user.operation.analysis.server_null");
		}
		// The path is userlogPath and logName joined with nothing between them, so userlogPath
		// must end with a separator: /logs/ plus job.out gives cat /logs/job.out.
		return SSHUtil.executeCmd(hadoopInfo.getConnectionIP(), hadoopInfo.getConnectionUserName(), hadoopInfo.getConnectionPassword(),
				new StringBuilder().append("cat ").append(hadoopInfo.getUserlogPath()).append(logName).toString(),
				hadoopInfo.getCharset()).getStdOutputString();
	}

	/**
	 * These three lists are fixed, one class each, and are not derived from the stored rows.
	 */
	@Override
	public List<Class<? extends IUserOperationImportProcessor>> listIUserOperationImportProcessorClasses() {
		return Arrays.asList(SqoopImportProcessor.class);
	}

	@Override
	public List<Class<? extends IUserOperationResultExportProcessor>> listIUserOperationExportProcessorClasses() {
		return Arrays.asList(SqoopExportProcessor.class);
	}

	@Override
	public List<Class<? extends IUserOperationAnalysisProcessor>> listIUserOperationAnalysisProcessorClasses() {
		return Arrays.asList(HadoopAnalysisProcessor.class);
	}

	@Override
	public UserOperationRecord getRecord(int id) throws IdMException {
		return userOperationRecordManager.get(id);
	}

	/**
	 * Creates a new viewer for each call from the job's viewer class, then starts it, renders and
	 * stops it. If the class cannot be created, the method returns an empty string.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public String show(RequestContext requestContext, HttpServletResponse response, int resultId) throws IdMException {
		UserOperationAnalysisResult result = getResult(resultId);
		int jobId = result.getJobId();
		UserOperationAnalysisJob job = getJob(jobId);
		IUserOperationAnalysisResultViewer viewer;
		try {
			viewer = (IUserOperationAnalysisResultViewer) ClassUtil.getInstanceByClassName(job.getViewerClass());
		} catch (Throwable e) {
			logger.error(new StringBuilder().append("failed to init viewer class by job [").append(job).append("] for result [")
					.append(result).append("]").toString(), e);
			return "";
		}
		// Exceptions from start or show are not caught in this method.
		viewer.start(idsCtx);
		String urls = viewer.show(requestContext, response, result);
		viewer.stop();
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder().append("return [").append(urls).append("]for result [").append(result).append("] .")
					.toString());
		}
		return urls;
	}

	/**
	 * The order matters. The core managers come first because seeding LOGIN and LOGOUT needs
	 * userOperationManager. The operation loader starts next. The analysis managers must exist
	 * before initImporters, initAnalysisProcessors, initJobs and the checker thread use them.
	 */
	@Override
	public void start(IDSContext idsCtx) throws IdMException {
		this.coAppManager = idsCtx.getCoAppManager();
		this.userManager = idsCtx.getUserManager();
		this.ssoSessionManager = idsCtx.getSSOSessionManager();
		this.userOperationRecordManager = idsCtx.getUserOperationRecordManager();
		this.userOperationManager = idsCtx.getOperationManager();

		// Adds LOGIN and LOGOUT when they are missing, using message keys as name and description,
		// so recordLogin callers that pass these codes find them once they are loaded.
		UserOperation loginOperation = userOperationManager.find("LOGIN");
		if (loginOperation == null) {
			loginOperation = new UserOperation();
			loginOperation.setOperationCode("LOGIN");
			loginOperation.setOperationName("trsids.user.operation.collection.record_code_login");
			loginOperation.setDesc("trsids.user.operation.collection.record_code_login_desc");
			userOperationManager.add(loginOperation);
		}

		UserOperation logoutOperation = userOperationManager.find("LOGOUT");
		if (logoutOperation == null) {
			logoutOperation = new UserOperation();
			logoutOperation.setOperationCode("LOGOUT");
			logoutOperation.setOperationName("trsids.user.operation.collection.record_code_logout");
			logoutOperation.setDesc("trsids.user.operation.collection.record_code_logout_desc");
			userOperationManager.add(logoutOperation);
		}

		// Loading is asynchronous: the first reload runs on the new thread. Right after start,
		// operationMap may still be empty, and recording calls return false until it fills.
		loadOperationCode();

		analyserInfoManager = new UserOperationAnalyserInfoManager(idsCtx);
		analysisJobManager = new UserOperationAnalysisJobManager(idsCtx);
		analysisResultManager = new UserOperationAnalysisResultManager(idsCtx);
		hadoopInfoManager = new UserOperationHadoopManager(idsCtx);
		userOperationImporterManager = new UserOperationImporterManager(idsCtx);
		userOperationDataSourceConfigManager = new UserOperationDataSourceConfigManager(idsCtx);
		initImporters();
		initAnalysisProcessors();
		initJobs();
		startHadoopCheckerThread();
	}

	@Override
	public String getConsoleName() {
		return "UserOperationRecordService";
	}

	/**
	 * Each done flag is set before its thread is interrupted, so a loop woken from its sleep sees
	 * the flag and exits instead of starting another cycle.
	 */
	@Override
	public void stop() {
		operationLoadThreadDone = true;
		if (operationCodeLoadThread != null) {
			operationCodeLoadThread.interrupt();
		}
		hadoopCheckerThreadDone = true;
		if (hadoopCheckerThread != null) {
			hadoopCheckerThread.interrupt();
		}
		// Manager references are cleared after the threads are signalled, so service calls that
		// arrive after stop reach null managers.
		coAppManager = null;
		userManager = null;
		ssoSessionManager = null;
		userOperationRecordManager = null;
		userOperationManager = null;
		userOperationImporterManager = null;
		hadoopInfoManager = null;
		analysisResultManager = null;
		analysisJobManager = null;
		analyserInfoManager = null;
	}

	/**
	 * The name-based lookups below go straight to the managers, with no caching in this class.
	 */
	@Override
	public UserOperationAnalysisJob getJob(String name) throws IdMException {
		return analysisJobManager.get(name);
	}

	@Override
	public UserOperationDataSourceConfig getDataSourceConfig(String name) throws IdMException {
		return userOperationDataSourceConfigManager.get(name);
	}

	@Override
	public UserOperationAnalyser getAnalyser(String name) throws IdMException {
		return analyserInfoManager.get(name);
	}

	@Override
	public UserOperationImporter getImporter(String name) throws IdMException {
		return userOperationImporterManager.get(name);
	}

	@Override
	public UserOperationImporter getImporterByClassPath(String classPath) throws IdMException {
		return userOperationImporterManager.getByClassPath(classPath);
	}

	/**
	 * Asks the context for this holder's directory; getDirectoryName below supplies the name this
	 * holder reports.
	 */
	@Override
	public String getUploadPath() {
		String uploadPath = this.idsCtx.getDirectory(this);
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder().append("UploadPath[").append(uploadPath).append("]").toString());
		}
		return uploadPath;
	}

	@Override
	public String getDirectoryName() {
		return "userOperations";
	}
}
