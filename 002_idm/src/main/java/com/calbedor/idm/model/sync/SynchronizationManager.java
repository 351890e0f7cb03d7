/*
 * Turns identity events (users and groups added, updated or deleted, users moved between groups,
 * access granted or revoked) into synchronization jobs, one per connected coApp, and gives admin
 * operations over those jobs. start() must run first because it sets the context, the synchronize
 * server and the user manager that everything else reads. Each event handler returns early when
 * the server is not running. It then keeps only the coApps whose synchronizer record is "started"
 * and that have a configuration for the operation. Properties are gathered through the user or
 * group service, and synchronize() queues the job. Job listing, reset, delete and execution go to
 * the per-job-class managers that BaseSynchronizeServer returns.
 */
package com.calbedor.idm.model.sync;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.GroupSynchronizedJob;
import com.calbedor.idm.data.bo.GroupSynchronizer;
import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserSource;
import com.calbedor.idm.data.bo.UserSynchronizedJob;
import com.calbedor.idm.data.bo.UserSynchronizer;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.sync.impl.BaseSynchronizeServer;
import com.calbedor.idm.model.user.IUserManager;
import com.calbedor.idm.model.usersource.bo.IUser;
import com.calbedor.idm.util.StringHelper;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 同步管理器
 */
public class SynchronizationManager implements ISynchronizationManager,
		IContextModule {

	/**
	 * Page size for the user paging loops in synchronizeByCoApp and synchronizeByGroup.
	 */
	private static final int PAGESIZE_20 = 20;

	private static final Logger LOG = Logger.getLogger(SynchronizationManager.class);
	
	/**
	 * Created and started in start(). Every event handler checks its isRunning() and returns
	 * without doing anything when it is false, and all job queuing goes through its synchronize
	 * call.
	 */
	private ISynchronizeServer synchronizeServer;

	/**
	 * Set in start(). Only synchronizeUser reads it; the other user lookups go through
	 * idsCtx.getUserManager().
	 */
	private IUserManager userManager;

	/**
	 * Assigned in start() and read by almost every method, so start() must come before any other
	 * call.
	 */
	private IDSContext idsCtx;

	/**
	 * Fans one user out to every coApp that access control reports the user as accessing for the
	 * user's source, and hands each coApp to the per-coApp overload. If the lookup fails, the
	 * error is logged and no jobs are made.
	 */
	public void onAddNewUser(User user) {
		if (!this.getUserSynchronizationServer().isRunning()) {
			return;
		}

		try {
			List<CoApp> coApps = idsCtx.getAccessCtrl().getUsersAccessedCoApps(user, user.getSourceName());
			for (CoApp coApp : coApps) {
				this.onAddNewUser(user, coApp);
			}
		} catch (IdMException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	public void onAddNewUser(User user, CoApp coApp) {
		if (!this.getUserSynchronizationServer().isRunning()) {
			return;
		}

		// The operation comes from the coApp's add-auth setting. An empty value becomes "insert",
		// "none" skips the job, and any other value is used as the operation name. For example, a
		// setting of "update" queues an update job instead of an insert.
		if (this.isActive(UserSynchronizedJob.class, coApp.getCoAppName())) {
			String userSyncActionOnAddAuth = coApp.getUserSyncActionOnAddAuth();
			LOG.debug("The aciton of synchronization is [" + userSyncActionOnAddAuth + "] when add auth of user[" + user + "] on coApp[" + coApp + "]");
			if (StringHelper.isEmpty(userSyncActionOnAddAuth)) {
				userSyncActionOnAddAuth = "insert";
			}
			if ("none".equals(userSyncActionOnAddAuth)) {
				return;
			}
			
			// A clone of the user, not the caller's object, goes down the job path.
			this.createUserJob(cloneUser(user), coApp, userSyncActionOnAddAuth);
		}
	}

	/**
	 * Returns at once for a null coApp. Otherwise it checks isActive again and also requires a
	 * configuration for this operation on this coApp before any job is built.
	 */
	void createUserJob(User user, CoApp coApp, String operation) {
		if (coApp == null) {
			LOG.error("coApp is null , don't need synchronization , so return directly .");
			return;
		}
		if (this.isActive(UserSynchronizedJob.class, coApp.getCoAppName())
				&& this.synchronizeServer.synchronizationConfigurated(
						User.class, coApp.getCoAppName(), operation)) {
			this.createUserJobsByDirectGroups(user, coApp.getCoAppName(), operation);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Operation:" + operation + ",user:" + user.getUserName() + ",coApp:" + coApp.getCoAppName() + " don't need synchronization.");
			}
		}
	}

	/**
	 * The gates run in a fixed order: the attribute-change check, then the domain binding, then
	 * property population and queuing. Failing either of the first two leaves no job.
	 */
	private void createUserJobsByDirectGroups(User user, String coAppName, String operation) {
		// 属性没有变化时，不做数据同步到APP
		if(!this.hasChangedForCoapp(user, coAppName, operation)) {
			LOG.debug("user [" + user + "] has no change for coapp [" + coAppName + "], so no need to synchronize user's info to coapp, let it go directly. ");
			return;
		}
		
		// 校验用户和APP是否存在域上的绑定关系，如果不存在就不建作业
		CoApp coApp = null;
		try {
			coApp = idsCtx.getCoAppManager().findCoAppByName(coAppName);
			// An IdMException here means the user has no domain binding to the coApp, and job
			// creation stops. Any other error is only logged, and job creation goes on.
			idsCtx.getServiceContext().getDomainService().canAccess(user, coApp);
		} catch (IdMException e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("user [" + user + "] cannot access coApp [" + coApp + "] for domain, no need to create synchJob.", e);
			}
			return;
		} catch (Throwable e) {
			LOG.error("error to judge user [" + user + "] can access coApp [" + coApp + "] for domain, continue to create synchJob.", e);
		}
		
		try {
			// Properties are read with the API-read field operation type and passed to synchronize
			// with the user name as the job key. Both exception kinds are logged, so a failed job
			// never reaches the caller.
			Map props = null;
			if (user != null)
				props = this.idsCtx.getServiceContext().getUserService()
						.popluateUserProperties(user, coAppName, CustomFieldOperationType.OPERATION_TYPE_API_READ);
			else {
				props = new Hashtable();
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug("User:" + user + ",operation:" + operation + ",coApp:" + coAppName + ",props:" + props);
			}
			this.synchronizeServer.synchronize(user.getUserName(),
					coAppName, operation, props, User.class);
		} catch (SynchronizerException e) {
			LOG.error(e.getMessage(), e);
		} catch (IdMException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * 用户在coapp上有没有自身数据变更
	 */
	boolean hasChangedForCoapp(User user, String coAppName, String operation) {
		// With the attribute gateway closed, every operation counts as a change, whatever the
		// fields.
		if (!idsCtx.getServer().isUserAttributeGatewayOpen()) {// 系统没有打开属性网关时，所有变更都通知coapp
			LOG.debug("system is not open user attribute gateWay, so all changes should notice coapp. return true.");
			return true;
		}
		CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(coAppName);
		// An unknown coApp is the only case that returns false before the field check.
		if (coApp == null) {
			LOG.debug("coapp is null by name [" + coAppName + "], so no need to sync this user [" + user + "].");
			return false;
		}
		
		/*
		 * 不是更新操作的就不需要加判断
		 */
		if (!isUpdateAction(operation)) {
			// Only "update" is filtered by field changes. "insert", "delete" and any other
			// operation always count as changed.
			return true;
		}

		//judge if has changes for this coapp.
		CustomFieldOperationType operationType = getOperationType(operation);
		try {
			// The allowed fields for this coApp decide the result. If the only changed attribute
			// is outside the allowed list, the result is false and no job is made. If the list
			// cannot be read, the result is true, so the job still goes ahead.
			List<CustomField> permitFields = idsCtx.getUserGatewayManager().listAllAllowed(coApp, operationType, true, true);	
			boolean hasChanged = user.isChanged(permitFields);
			LOG.debug("user [" + user + "] has changed [" + hasChanged + "] for coapp [" + coAppName + "]. return .");
			return hasChanged;
		} catch (IdMException e) {
			// failed to know , so think it has changed
			LOG.error("failed to get all permit fields for coapp [" + coApp + "] by operation [" + operationType + "], so let it go.", e);
			return true;
		}
	}

	private boolean isUpdateAction(String operation) {
		return "update".equals(operation);
	}

	/**
	 * Returns API_READ whatever operation string is passed in.
	 */
	private CustomFieldOperationType getOperationType(String operation) {
		return CustomFieldOperationType.OPERATION_TYPE_API_READ;
	}

	/**
	 * Applies the same two gates as createUserJob, but to the group synchronizer. The group id is
	 * the job key.
	 */
	void createGroupJob(Group group, CoApp coApp, String operation) {
		if (this.isActive(GroupSynchronizedJob.class, coApp.getCoAppName())
				&& this.synchronizeServer.synchronizationConfigurated(
						Group.class, coApp.getCoAppName(), operation)) {
			try {
				Map props = null;
				if (group != null) {
					props = popluateGroupProperties(group);
				} else {
					props = new Hashtable();
				}
				if (LOG.isDebugEnabled()) {
					LOG.debug("Operation:" + operation + ",group:"
							+ group.getGroupName() + ",coApp:" + coApp.getCoAppName() + ",props:" + props);
				}
				this.synchronizeServer.synchronize(group.getId(), coApp
						.getCoAppName(), operation, props, Group.class);
			} catch (SynchronizerException e) {
				LOG.error(e.getMessage(), e);
			}
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Operation:" + operation + ",group:"
						+ group.getGroupName() + ",coApp:"
						+ coApp.getCoAppName() + " don't need synchronization.");
			}
		}

	}

	/**
	 * On failure it returns an empty Hashtable, so the group job is still queued, just without
	 * properties.
	 */
	private Map popluateGroupProperties(Group group) {
		try {
			return this.idsCtx.getServiceContext().getGroupService().popluateGroupProperties(group);
		} catch (IdMException e) {
			LOG.error(e.getMessage(), e);
		}
		return new Hashtable();
	}
	
	/**
	 * Delete goes to the coApps access control reports for the user, through createUserJobs, which
	 * clones the user again for each coApp.
	 */
	public void onDeleteUser(User user) {
		if (!this.getUserSynchronizationServer().isRunning()) {
			return;
		}

		try {
			this.createUserJobs(user.getUserName(), "delete", cloneUser(user));
		} catch (SynchronizerException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	public void onDeleteUser(User user, CoApp coApp) {
		if (!this.getUserSynchronizationServer().isRunning()) {
			return;
		}

		if (this.isActive(UserSynchronizedJob.class, coApp.getCoAppName())) {
			// The cancel-auth setting picks the operation. An empty value becomes "delete", "none"
			// skips the job, and any other value is passed through, for example "update" to keep
			// the account but refresh it.
			String userSyncActionOnCancelAuth = coApp.getUserSyncActionOnCancelAuth();
			LOG.debug("The aciton of synchronization is [" + userSyncActionOnCancelAuth + "] when cancel the auth of user[" + user + "] on coApp[" + coApp + "]");
			if (StringHelper.isEmpty(userSyncActionOnCancelAuth)) {
				userSyncActionOnCancelAuth = "delete";
			}
			if ("none".equals(userSyncActionOnCancelAuth)) {
				return;
			}
			this.createUserJob(cloneUser(user), coApp, userSyncActionOnCancelAuth);
		}
	}

	/**
	 * The coApps come from the authority-scope service's authorized list. onAddNewUser and
	 * onDeleteUser use the accessed-coApps list instead.
	 */
	public void onUpdateUser(User user) {
		if (!this.getUserSynchronizationServer().isRunning()) {
			return;
		}

		try {
			this.createUserJobs(user.getUserName(),
					"update", cloneUser(user), 
					this.idsCtx.getAccessCtrl().getAuthorityScopeService().getUserAuthorizedCoApps(user));
		} catch (SynchronizerException e) {
			LOG.error(e.getMessage(), e);
		} catch (IdMException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * Always uses "update"; there is no per-coApp action setting for this path.
	 */
	public void onUpdateUser(User user, CoApp coApp) {
		if (!this.getUserSynchronizationServer().isRunning()) {
			return;
		}

		if (this.isActive(UserSynchronizedJob.class, coApp.getCoAppName())) {
			this.createUserJob(cloneUser(user), coApp, "update");
		}
	}

	/**
	 * Each call builds and starts a new BaseSynchronizeServer and replaces the previous reference.
	 */
	public void start(IDSContext idsContext) {
		this.idsCtx = idsContext;
		this.synchronizeServer = new BaseSynchronizeServer();
		this.synchronizeServer.start(idsCtx);

		userManager = idsContext.getUserManager();
	}

	public void stop() {
		this.synchronizeServer.stop();
	}

	/**
	 * Returns null when the named source does not exist or the user lookup throws.
	 */
	public IUser getUser(String userName, String coAppName, String sourceName) {
		UserSource source = idsCtx.getSourceMgr().getUserSource(sourceName);
		if (source == null) {
			LOG.warn("source is null, souce name=" + sourceName);
			return null;
		}
		IUser user = null;
		// With no user name given, the name is taken from the user job manager, looked up by coApp
		// name.
		if (StringHelper.isEmpty(userName)) {
			try {
				IObjectSynchronizerManager synchronizerManager = BaseSynchronizeServer
						.getSynchronizerManager(UserSynchronizedJob.class);
				userName = synchronizerManager.getJobManager()
						.getUserNameByCoAppName(coAppName);
				user = idsCtx.getUserManager().findByName(userName,
						sourceName);
			} catch (IdMException e) {
				LOG.error("build sync delete user info error, ", e);
			}
		} else {
			try {
				user = idsCtx.getUserManager().findByName(userName,
						sourceName);
			} catch (IdMException e) {
				LOG.error(e);
			}
		}

		return user;
	}

	/**
	 * Looks the user up only in the "ids_internal" source, and does nothing if the user is not
	 * found. No clone is made here; createUserJobs clones the user for each coApp.
	 */
	public void onDeleteUser(String userName) {
		if (!this.getUserSynchronizationServer().isRunning()) {
			return;
		}

		try {
			User user = idsCtx.getUserManager().findByName(userName, "ids_internal");
			if (user == null) {
				return;
			}
			this.createUserJobs(user.getUserName(),
					"delete", user);
		} catch (SynchronizerException e) {
			LOG.error(e.getMessage(), e);
		} catch (IdMException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * Resolves the user in "ids_internal", then defers to the User overload, so the coApp's
	 * cancel-auth setting applies.
	 */
	public void onDeleteUser(String userName, CoApp coApp) {
		if (!this.getUserSynchronizationServer().isRunning()) {
			return;
		}

		try {
			User user = idsCtx.getUserManager().findByName(userName, "ids_internal");
			if (user == null) {
				return;
			}
			this.onDeleteUser(user, coApp);
		} catch (SynchronizerException e) {
			LOG.error(e.getMessage(), e);
		} catch (IdMException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * pageNo is zero-based. Page 2 with size 20 starts at 40 and returns at most 20 jobs.
	 */
	public PagedList listJobs(Class jobClass, int pageNo, int pageSize) {
		SearchFilter searchFilter = new SearchFilter();
		searchFilter.setStartPos(pageNo * pageSize);
		searchFilter.setMaxResults(pageSize);
		return BaseSynchronizeServer.getSynchronizerManager(jobClass)
				.getJobManager().listJobs(searchFilter);
	}

	public boolean isRunning() {
		return this.synchronizeServer.isRunning();
	}

	/**
	 * Asks the synchronizer wrapper for this coApp, within the manager for the job class, rather
	 * than the server as a whole.
	 */
	public boolean isRunning(Class jobClass, String coAppName) {
		return BaseSynchronizeServer.getSynchronizerManager(jobClass)
				.getSynchronizerWrapper(coAppName).isRunning();
	}

	public void pauseSynchronize() {
		this.synchronizeServer.pauseSynchronize();
	}

	public void resumeSynchronize() {
		this.synchronizeServer.resumeSynchronize();
	}

	/**
	 * Both overloads ignore operateType and read with API_READ. The second also passes the group
	 * to the user service.
	 */
	private Map popluateUserProperties(User user, String coAppName,
			String operateType) {
		return this.idsCtx.getServiceContext().getUserService()
				.popluateUserProperties(user, coAppName, CustomFieldOperationType.OPERATION_TYPE_API_READ);
	}

	private Map popluateUserProperties(User user, Group group,
			String coAppName, String operateType) {
		return this.idsCtx.getServiceContext().getUserService()
				.popluateUserProperties(user, group, coAppName,
						CustomFieldOperationType.OPERATION_TYPE_API_READ);
	}

	public void reconfigurate() {
		this.synchronizeServer.reconfigurate();
	}

	public ISynchronizeServer getUserSynchronizationServer() {
		return synchronizeServer;
	}

	public int countJobs(Class jobClass, String coAppName) {
		return BaseSynchronizeServer.getSynchronizerManager(jobClass)
				.getJobManager().countJobs(coAppName);
	}

	/**
	 * A coAppName of "all", in any case, drops the coApp condition, and a non-empty userName adds
	 * a "like" condition. For example, ("ALL", "li", 0, 20) lists the first 20 jobs of every coApp
	 * that match on user name.
	 */
	public PagedList listJobs(Class jobClass, String coAppName, String userName,
			int pageNo, int pageSize) {
		SearchFilter searchFilter = new SearchFilter();
		searchFilter.setStartPos(pageNo * pageSize);
		searchFilter.setMaxResults(pageSize);
		if(!"all".equalsIgnoreCase(coAppName)){
			searchFilter.addEqCondition("coAppName", coAppName);
		}
		if (userName != null && userName.length() > 0) {
			searchFilter.addCondition("like", "userName", userName);
		}
		return BaseSynchronizeServer.getSynchronizerManager(jobClass)
				.getJobManager().listJobs(searchFilter);
	}

	/**
	 * The flags choose whether successful jobs, failed jobs or both are reset. The two-argument
	 * overload passes true for both.
	 */
	public void resetJobs(Class jobClass, String coAppName,
			boolean includeSuccess, boolean includeFail) {
		BaseSynchronizeServer.getSynchronizerManager(jobClass).getJobManager()
				.resetJobs(coAppName, includeSuccess, includeFail);
	}

	public void resetJobs(Class jobClass, String coAppName) {
		this.resetJobs(jobClass, coAppName, true, true);
	}

	/**
	 * Failures are logged, not thrown, so the caller cannot tell a failed reset from a successful
	 * one.
	 */
	public void resetJob(Class jobClass, int jobId) {
		try {
			BaseSynchronizeServer.getSynchronizerManager(jobClass)
					.getJobManager().resetJob(jobId);
		} catch (IdMException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * These coApp lifecycle callbacks take no action. onDeleteCoApp(String) further down is the
	 * one that removes jobs.
	 */
	public void onAddNewCoApp(String coAppName) {

	}

	public void onAssignCoAppToGroup(String coAppName, String groupDN) {

	}

	public void onDeleteCoApp(Class jobClass, String coAppName) {

	}

	public void onRevokeCoAppFromGroup(String coAppName, String groupDN) {

	}

	public void onUpdateCoApp(String coAppName) {

	}

	public void onLoadCoApp() {

	}

	/**
	 * Replays access for every user who can access the coApp, 20 at a time, through
	 * onAddNewUser(user, coApp), so the coApp's add-auth action applies. Page i passes i*20 and
	 * (i+1)*20; for i=1 that is 20 and 40. The loop ends at the first empty page, and an unknown
	 * coApp returns at once.
	 */
	public void synchronizeByCoApp(String coAppName)
			throws IdMException {
		int pageSize = PAGESIZE_20;
		CoApp coApp = this.idsCtx.getCoAppManager().findCoAppByName(coAppName);
		if (coApp == null) {
			return;
		}
		for (int i = 0;; i++) {
			PagedList usersPL = idsCtx.getAccessCtrl().pagedUsersWhoCanAccessCoApp(
					coApp.getCoAppId(), i * pageSize, (i + 1) * pageSize);
			if (usersPL.getItems().size() == 0)
				break;
			for (int k = 0; k < usersPL.getItems().size(); k++) {
				this.onAddNewUser((User) usersPL.getItems().get(k), coApp);
			}
		}
	}

	/**
	 * Pages the group's members with start i*20 and size 20 (the third page starts at 40). Each
	 * member goes through onAddNewUser(User), so jobs cover every coApp that member accesses. The
	 * loop stops at the first empty page.
	 */
	public void synchronizeByGroup(String groupName) throws IdMException {
		int pageSize = PAGESIZE_20;
		for (int i = 0;; i++) {
			List users = this.idsCtx.getServiceContext().getUserService()
					.pagedUsersOfThisGroup(groupName, i * pageSize, pageSize).getItems();
			if (users.size() == 0)
				break;
			for (int k = 0; k < users.size(); k++) {
				this.onAddNewUser((User) users.get(k));
			}
		}
	}

	/**
	 * Looks only in "ids_internal" and runs the user through the update path. An unknown name is
	 * ignored.
	 */
	public void synchronizeUser(String userName) throws IdMException {
		User user = userManager.findByName(userName, "ids_internal");
		if (user != null)
			this.onUpdateUser(user);
	}

	/**
	 * Names are processed in order. An exception for one name stops the rest.
	 */
	public void synchronizeUsers(String[] userNames) throws IdMException {
		for (int i = 0; i < userNames.length; i++) {
			this.synchronizeUser(userNames[i]);
		}
	}

	/**
	 * Unlike the user handlers, the group handlers turn a SynchronizerException into an
	 * IdMException that reaches the caller.
	 */
	public void onAddNewGroup(Group group) throws IdMException {
		if (!this.getUserSynchronizationServer().isRunning()) {
			return;
		}

		try {
			this.createGroupJobs(group.getId(), "insert",
					group);
		} catch (SynchronizerException e) {
			throw new IdMException(e.getMessage(), e);
		}
	}

	/**
	 * After the isActive check, createGroupJob checks again and also requires the insert
	 * configuration.
	 */
	public void onAddNewGroup(Group group, CoApp coApp) throws IdMException {
		if (!this.getUserSynchronizationServer().isRunning()) {
			return;
		}

		if (this.isActive(GroupSynchronizedJob.class, coApp.getCoAppName())) {
			this.createGroupJob(group, coApp, "insert");
		}
	}

	/**
	 * The error is logged and also rethrown to the caller.
	 */
	public void onDeleteGroup(Group group) throws IdMException {
		if (!this.getUserSynchronizationServer().isRunning()) {
			return;
		}

		try {
			this.createGroupJobs(group.getId(), "delete",
					group);
		} catch (SynchronizerException e) {
			LOG.error(e.getMessage(), e);
			throw new IdMException(e.getMessage(), e);
		}
	}

	public void onUpdateGroup(Group group) throws IdMException {
		if (!this.getUserSynchronizationServer().isRunning()) {
			return;
		}

		try {
			this.createGroupJobs(group.getId(), "update",
					group);
		} catch (SynchronizerException e) {
			LOG.error(e.getMessage(), e);
			throw new IdMException(e.getMessage(), e);
		}
	}

	/**
	 * Walks all sub-groups of the "EveryOne" root, 500 at a time. The loop runs totalGroup/500+1
	 * times; for 1200 groups that is 3 pages, starting at 0, 500 and 1000. It exits early when a
	 * page has no rows.
	 */
	public void synchronizeGroupByCoApp(String coAppName)
			throws IdMException {
		CoApp coApp = this.idsCtx.getCoAppManager().findCoAppByName(coAppName);

		int pageIndex = 0;
		int pageSize = 500;
		int totalGroup = this.idsCtx.getServiceContext().getGroupService().totalSubGroupsOfAllLevel("EveryOne") ;
		if (LOG.isDebugEnabled()) {
			LOG.debug("all groups-size:" + totalGroup);
		}
		Group rootGroup = this.idsCtx.getServiceContext().getGroupService().findGroupById("EveryOne");
		
		for (int i = 0; i < totalGroup/pageSize+1; i++) {
			PagedList pl = this.idsCtx.getServiceContext().getGroupService().listSubGroupsOfAllLevel(rootGroup, pageIndex * pageSize, pageSize);
			
			if(pl.getThisPageTotal()==0) break;

			List groups = pl.getItems();
			for (int j = 0; j < groups.size(); j++) {
				this.onAddNewGroup((Group) groups.get(j), coApp);
			}
			pageIndex++;
		}
	}

	/**
	 * Unlike createUserJobs, this makes no per-coApp clone and no change or domain check. The
	 * properties include the group, and jobDN is used as the job key.
	 */
	void createUserGroupJobs(String jobDN, String operation, User user,
			List coApps, Group group) throws SynchronizerException {
		List coAppNames = new ArrayList();
		for (int i = 0; i < coApps.size(); i++) {
			String coAppName = ((CoApp) coApps.get(i)).getCoAppName();
			if (this.isActive(UserSynchronizedJob.class, coAppName)
					&& this.synchronizeServer.synchronizationConfigurated(
							User.class, coAppName, operation)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("User:" + user + ",operation:" + operation
							+ ",coAppName:" + coAppName + " is configurated.");
				}
				coAppNames.add(coAppName);
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug("User:" + user + ",operation:" + operation
							+ ",coAppName:" + coAppName + " is configurated.");
				}
			}
		}
		if (coAppNames.size() > 0) {
			for (int i = 0; i < coAppNames.size(); i++) {
				Map props = null;
				if (user != null) {
					props = popluateUserProperties(user, group,
							(String) coAppNames.get(i), operation);
				} else {
					props = new Hashtable();
				}
				if (LOG.isDebugEnabled()) {
					LOG.debug("User:" + user + ",group:" + group
							+ ",operation:" + operation + ",props:" + props);
				}
				this.synchronizeServer.synchronize(jobDN, (String) coAppNames
						.get(i), operation, props, User.class);
				if (LOG.isDebugEnabled()) {
					LOG.debug("UserDN:" + jobDN + ",operation:" + operation
							+ ",user:" + user + " synchronized to coApp("
							+ coAppNames.get(i) + ").");
				}
			}
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("UserDN:" + jobDN + ",operation:" + operation
						+ ",user:" + user + " didn't configurated synchronization.");
			}
		}

	}

	/**
	 * Starts with every coApp as a fallback and replaces it with the user's authorized coApps when
	 * that lookup succeeds. If the lookup fails, every coApp is considered.
	 */
	public void onAddUserToGroup(User user, Group group) {
		if (!this.getUserSynchronizationServer().isRunning()) {
			return;
		}

		List coApps = this.idsCtx.getCoAppManager().listAllCoApps();
		// The user's can-access-apps value is cleared before the authorized coApp lookup runs.
		user.setCanAccessApps(null);
		try {
			coApps = this.idsCtx.getAccessCtrl()
					.getAuthorityScopeService().getUserAuthorizedCoApps(user);
		} catch (IdMException e) {
			LOG.error(e.getMessage(), e);
		}
		try {
			this.createUserGroupJobs(user.getUserName(),
					"moveToGroup", cloneUser(user), coApps, group);
		} catch (SynchronizerException e) {
			LOG.error(e.getMessage(), e);
		}

	}

	/**
	 * Same flow as onAddUserToGroup, with the operation "removeFromGroup".
	 */
	public void onRemoveUserFromGroup(User user, Group group) {
		if (!this.getUserSynchronizationServer().isRunning()) {
			return;
		}

		List coApps = this.idsCtx.getCoAppManager().listAllCoApps();
		user.setCanAccessApps(null);
		try {
			coApps = this.idsCtx.getAccessCtrl()
					.getAuthorityScopeService().getUserAuthorizedCoApps(user);
		} catch (IdMException e) {
			LOG.error(e.getMessage(), e);
		}
		try {
			this.createUserGroupJobs(user.getUserName(),
					"removeFromGroup", cloneUser(user), coApps, group);
		} catch (SynchronizerException e) {
			LOG.error(e.getMessage(), e);
		}

	}

	public void dump(OutputStream os) {
		this.synchronizeServer.dump(os);
	}

	/**
	 * Failures are logged and not reported to the caller.
	 */
	public void deleteJob(Class jobClass, int jobId) {
		try {
			BaseSynchronizeServer.getSynchronizerManager(jobClass)
					.getJobManager().deleteJob(jobId);
		} catch (IdMException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	public void deleteJobs(Class jobClass, String coAppName,
			boolean includeSuccess, boolean includeFail) {
		try {
			BaseSynchronizeServer.getSynchronizerManager(jobClass)
					.getJobManager().deleteJobs(coAppName, includeSuccess,
							includeFail);
		} catch (IdMException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	public void deleteJobs(Class jobClass, String coAppName) {
		this.deleteJobs(jobClass, coAppName, true, true);
	}

	/**
	 * Clears this coApp's jobs from every object synchronizer manager. The catch is outside the
	 * loop, so an error leaves the later managers' jobs in place.
	 */
	public void onDeleteCoApp(String coAppName) {
		try {
			IObjectSynchronizerManager[] managers = BaseSynchronizeServer
					.getObjectSynchronizerManagers();
			for (int i = 0; i < managers.length; i++) {
				managers[i].getJobManager().deleteJobs(coAppName);
				if (LOG.isDebugEnabled()) {
					LOG.debug("ObjectSynchronizerManager-" + managers[i]
							+ " deleted jobs by " + coAppName);
				}
			}
		} catch (IdMException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * A failed coApp lookup becomes a SynchronizerException that carries the original error code.
	 */
	void createUserJobs(String jobDN, String operation, User user)
			throws SynchronizerException {
		
		try {
			List coApps = this.idsCtx.getAccessCtrl()
					.getUsersAccessedCoApps(user, user.getSourceName());
			this.createUserJobs(jobDN, operation, user, coApps);
		} catch (IdMException e) {
			LOG.error("failed to create user sync jobs, user[" + user + "], jobDn[" + jobDN + "], operation [" + operation + "].", e);
			throw new SynchronizerException(e.getErrCode(), "failed to getUser[" + user + "]sAccessedCoApps");
		}
	}

	/**
	 * First pass keeps the coApps that are active and configured for the operation. Second pass
	 * clones the user once per kept coApp, so each job gets its own copy; if cloning fails, the
	 * original object is shared.
	 */
	void createUserJobs(String jobDN, String operation, User user,
			List coApps) throws SynchronizerException {
		
		List coAppNames = new ArrayList();
		// 首先看调用的操作（更新/插入/移除）是否被配置
		for (int i = 0; i < coApps.size(); i++) {
			String coAppName = ((CoApp) coApps.get(i)).getCoAppName();
			if (this.isActive(UserSynchronizedJob.class, coAppName)
					&& this.synchronizeServer.synchronizationConfigurated(
							User.class, coAppName, operation)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("User:" + user + ",operation:" + operation
							+ ",coAppName:" + coAppName + " is configurated.");
				}
				coAppNames.add(coAppName);
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug("User:" + user + ",operation:" + operation
							+ ",coAppName:" + coAppName + " is configurated.");
				}
			}
		}
		// 为每个已配置的coapp复制一份用户，再创建同步作业
		if (coAppNames.size() > 0) {
			for (int i = 0; i < coAppNames.size(); i++) {
				User clonedUser ;
				try {
					clonedUser = (User) user.clone();
				} catch (Throwable e) {
					LOG.error("error to clone user[" + user + "] .", e);
					clonedUser = user;
				}

				this.createUserJobsByDirectGroups(clonedUser, (String) coAppNames.get(i), operation);
				
			}
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("UserDN:" + jobDN + ",operation:" + operation
						+ ",user:" + user + " didn't configurated synchronization.");
			}
		}

	}

	/**
	 * Group variant over all coApps. The properties are populated once, only when at least one
	 * coApp qualifies, and the same map is shared by every job queued for that group.
	 */
	void createGroupJobs(String jobDN, String operation, Group group)
			throws SynchronizerException {
		List coApps = this.idsCtx.getCoAppManager().listAllCoApps();
		List coAppNames = new ArrayList();
		for (int i = 0; i < coApps.size(); i++) {
			String coAppName = ((CoApp) coApps.get(i)).getCoAppName();
			if (this.isActive(GroupSynchronizedJob.class, coAppName)
					&& this.synchronizeServer.synchronizationConfigurated(
							Group.class, coAppName, operation)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Group:" + group + ",operation:" + operation
							+ ",coAppName:" + coAppName + " is configurated.");
				}
				coAppNames.add(coAppName);
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Group:" + group + ",operation:" + operation
							+ ",coAppName:" + coAppName + " isn't configurated.");
				}
			}
		}
		if (coAppNames.size() > 0) {
			Map props = null;
			if (group != null) {
				props = popluateGroupProperties(group);
			} else {
				props = new Hashtable();
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug("Group:" + group + ",operation:" + operation
						+ ",props:" + props);
			}
			for (int i = 0; i < coAppNames.size(); i++) {
				this.synchronizeServer.synchronize(jobDN, (String) coAppNames
						.get(i), operation, props, Group.class);
				if (LOG.isDebugEnabled()) {
					LOG.debug("GroupDN:" + jobDN + ",operation:" + operation
							+ ",group:" + group + " synchronized to coApp("
							+ coAppNames.get(i) + ").");
				}
			}
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("GroupDN:" + jobDN + ",operation:" + operation
						+ ",group:" + group + " didn't configurated synchronization.");
			}
		}

	}

	/**
	 * Reads the synchronizer record for the coApp from the database. Only the status "started"
	 * returns true. Any other job class, a missing record or a lookup error returns false.
	 */
	public boolean isActive(Class jobClass, String coAppName) {
		if (UserSynchronizedJob.class.equals(jobClass)) {
			UserSynchronizer userSynchronizer = null;
			try {
				userSynchronizer = (UserSynchronizer)idsCtx.getDbAccessor().findObj(
						UserSynchronizer.class, "coAppName", new String(coAppName));
			} catch (IdMException e) {
				LOG.error("error on get userSynchronizer status, userSynchronizer =" + userSynchronizer + ".", e);
			}
			if ((userSynchronizer != null)
					&& "started".equals(userSynchronizer
							.getStatus())) {
				return true;
			}
		} else if (GroupSynchronizedJob.class.equals(jobClass)) {
			GroupSynchronizer groupSynchronizer = null;
			try {
				groupSynchronizer = (GroupSynchronizer)idsCtx.getDbAccessor().findObj(
						GroupSynchronizer.class, "coAppName", new String(coAppName));
			} catch (IdMException e) {
				LOG.error("error on get userSynchronizer status, userSynchronizer =" + groupSynchronizer);
			}
			if ((groupSynchronizer != null)
					&& "started"
							.equals(groupSynchronizer.getStatus())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads the job by id and runs it through the manager for its class. Always returns 0,
	 * whatever the outcome.
	 */
	public int executeJob(Class jobClass, int jobId) {
		SynchronizedJob job = BaseSynchronizeServer.getSynchronizerManager(
				jobClass).getJobManager().get(jobId);
		BaseSynchronizeServer.getSynchronizerManager(jobClass).executeJob(job);
		return 0;
	}

	public String getSynchronizerStatus(Class jobClass, String coAppname) {
		return BaseSynchronizeServer.getSynchronizerManager(jobClass).getSynchronizerSimpleStatus(coAppname);
	}

	// 同步前复制用户对象，复制失败时返回原对象
	private User cloneUser(User sourceUser) {
		User clonedSyncUser = sourceUser;
		try {
			clonedSyncUser = (User) sourceUser.clone();
			if (LOG.isDebugEnabled()) {
				LOG.debug("clonedSyncUser[" + clonedSyncUser + "],changeLogs[" + clonedSyncUser.getChangeLogs() + "],while clone sourceUser[" + sourceUser + "].");
			}
		} catch (CloneNotSupportedException e) {
			LOG.error("run error while clone sync update user[" + sourceUser + "]", e);
		}
		return clonedSyncUser;
	}

	public String getConsoleName() {
		return this.getClass().getSimpleName();
	}

	public SynchronizedJob get(Class clazz, int jobId) {
		return BaseSynchronizeServer.getSynchronizerManager(
				clazz).getJobManager().get(jobId);
	}

	/**
	 * Update failures are logged, not thrown.
	 */
	public void update(Class jobClass, SynchronizedJob job) {
		try {
			BaseSynchronizeServer.getSynchronizerManager(
					jobClass).getJobManager().updateJob(job);
		} catch (SynchronizerException e) {
			LOG.error("update job[" + job +"] occur error,", e);
		}
	}

	public int totalByFilter(Class jobClass, SearchFilter sf) {
		return BaseSynchronizeServer.getSynchronizerManager(jobClass).getJobManager().totalByFilter(sf);
	}
	public PagedList listJobs(Class jobClass, SearchFilter sf){
		return BaseSynchronizeServer.getSynchronizerManager(jobClass).getJobManager().listJobs(sf);
	}

}
