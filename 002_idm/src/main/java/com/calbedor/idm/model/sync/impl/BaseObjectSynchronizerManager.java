/*
 * Keeps one SynchronizerWrapper per co-app name in a map. The wrappers are built at start from the
 * stored ObjectSynchronizer records of the class given to the constructor. The map is kept in step
 * as records are added, updated or deleted through the database accessor. As the listener, the
 * manager turns wrapper lifecycle and job-outcome callbacks into log-manager entries and into
 * updates on the job store built in the constructor. New jobs enter through synchronize, which
 * stores a job only when its co-app has a wrapper that reports synchronization configured.
 * populateJobProperties fills a job from a property map and, for the HTTP synchronizer, rewrites
 * the plain password property according to the wrapper's tab-separated configuration. start must
 * run before jobs are routed, because it loads the thresholds and the running flag from global
 * config and then builds the wrappers.
 */
package com.calbedor.idm.model.sync.impl;

import com.calbedor.idm.GlobalConfigMgr;
import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.GroupSynchronizer;
import com.calbedor.idm.data.bo.ObjectSynchronizer;
import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserSynchronizer;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.ha.message.SynchronizationConfigMessage;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.logging.LogManager;
import com.calbedor.idm.model.sync.IObjectSynchronizerManager;
import com.calbedor.idm.model.sync.ISynchronizedJobManager;
import com.calbedor.idm.model.sync.ISynchronizer;
import com.calbedor.idm.model.sync.ISynchronizerWrapperListener;
import com.calbedor.idm.model.sync.SynchronizerException;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.DesEncryptUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The instance is passed to every wrapper it builds, so the same object receives both the manager
 * calls from callers and the callbacks from its own wrappers.
 */
public class BaseObjectSynchronizerManager implements
        IObjectSynchronizerManager, ISynchronizerWrapperListener,
        ISynchronizableProvider {
    /**
     * Running wrappers keyed by co-app name. Because this is a Hashtable, each single operation is
     * synchronized. A null key or value throws NullPointerException, so a record with no co-app
     * name cannot be loaded.
     */
    private Map synchronizerWrappers = new Hashtable();

    private static final Logger LOG = Logger.getLogger(BaseObjectSynchronizerManager.class);

    /**
     * 同步主体类（用户或组）
     */
    private Class sourceClass;

    /**
     * 配置项：同步处理线程休眠周期
     */
    private static final String CONFIG_SYNC_THREAD_SLEEP_DURATION = "sync.threadSleepDuration";

    /**
     * 配置项：同步重试阈值
     */
    private static final String CONFIG_SYNC_RETRIED_THRESHOLD = "sync.retriedThreshold";

    /**
     * 配置项：同步主线程数量
     */
    private static final String CONFIG_SYNC_THREAD_THRESHOLD = "sync.threadThreshold";

    /**
     * 配置项：同步失败重试阈值
     */
    private static final String CONFIG_SYNC_FAILEDCOUNT_THRESHOLD = "sync.failedCountThreshold";

    /**
     * The boolean stored under this key sets running in loadConfigurations; when the key is
     * missing the value defaults to true.
     */
    public static final String CONFIG_SYNC_STATUS = "sync.status";

    /**
     * 配置项：同步处理线程休眠周期
     */
    private int threadSleepDuration = 10000;

    /**
     * 配置项：同步重试阈值
     */
    private int retriedThreshold = 10;

    /**
     * 配置项：同步主线程数量
     */
    private int threadThreshold = 2;

    /**
     * 配置项：同步加载阈值
     */
    private int loadThreshold = 500;

    /**
     * 配置项：同步失败重试阈值
     */
    private int failedCountThreshold = 20;

    /**
     * Taken from the context once in the constructor; every log helper below writes through it.
     */
    private LogManager logManager;

    /**
     * Built in the constructor and handed to every wrapper created in loadSynchronizer, so this
     * manager and its wrappers work on the same job store.
     */
    protected ISynchronizedJobManager jobManager;

    private Class synchronizedJobClass;

    private Class objectSynchronizerClass;

    protected IDSContext idsCtx;

    /**
     * 全局配置管理器
     */
    protected GlobalConfigMgr configMgr = null;

    private IDBAccessor dbAccessor;

    /**
     * Set from config in loadConfigurations and flipped by pause and resume, which act only when
     * the value actually changes.
     */
    private boolean running = false;
    
    /**
     * Compared case-insensitively with a wrapper's current synchronizer name to decide whether a
     * job's password property is rewritten before the job is stored.
     */
    private static final String HTTP_SYNCHRONIZER_NAME = "com.calbedor.idm.model.sync.synchronizer.HTTPSynchronizer";

    /**
     * Collaborators are taken from the context before the job manager is built, because it needs
     * the accessor and the source class. The job manager also gets the server's node key and
     * SynchronizedJob.class. Nothing is loaded or started here; start must be called afterwards.
     */
    public BaseObjectSynchronizerManager(IDSContext idsCtx, Class sourceClass,
            Class synchronizedJobClass, Class objectSynchronizerClass) {
        this.sourceClass = sourceClass;
        this.synchronizedJobClass = synchronizedJobClass;
        this.objectSynchronizerClass = objectSynchronizerClass;

        this.dbAccessor = idsCtx.getDbAccessor();
        this.idsCtx = idsCtx;
        this.logManager = this.idsCtx.getLogManager();
        this.configMgr = this.idsCtx.getGlobalConfigMgr();

        jobManager = new SynchronizedJobManager(idsCtx.getServer().getNodeKey(),
                dbAccessor, SynchronizedJob.class, getSourceClass());
    }

    /**
     * The record is persisted first and only then is a wrapper built and started for it, so a save
     * failure throws before any wrapper exists.
     */
    public void addNew(ObjectSynchronizer objectSynchronizer)
            throws IdMException {
        dbAccessor.save(objectSynchronizer);
        if (LOG.isDebugEnabled()) {
            LOG.debug("ObjectSynchronizer:" + objectSynchronizer);
        }
        loadSynchronizer(objectSynchronizer);
    }

    /**
     * The co-app's stored jobs are removed, and the success entry is logged, even when no
     * synchronizer record matches the name. When a record is found, it is deleted from the
     * database before its wrapper is stopped.
     */
    public void delete(String coAppName) throws IdMException {
        ObjectSynchronizer objectSynchronizer = find(coAppName);
        if (objectSynchronizer != null) {
            dbAccessor.delete(objectSynchronizer);
            unloadSynchronizer(objectSynchronizer);
        }
        this.jobManager.deleteJobs(coAppName);
        log("应用(" + coAppName + ")的(" + sourceClass.getName() + ")同步任务删除成功!",
                "-", coAppName);
    }

    /**
     * Unlike the name-based delete, jobs are removed only when a record with this id exists. A
     * missing id is ignored without any log entry.
     */
    public void delete(int objectSynchronizerId) throws IdMException {
        ObjectSynchronizer object = get(objectSynchronizerId);
        if (object != null) {
            dbAccessor.delete(object);
            unloadSynchronizer(object);
            this.jobManager.deleteJobs(object.getCoAppName());
        }
    }

    /**
     * Searches the coAppName property of the synchronizer class given to the constructor and
     * returns null when nothing matches.
     */
    public ObjectSynchronizer find(String coAppName) throws IdMException {
        return (ObjectSynchronizer) dbAccessor.findObj(
                getObjectSynchronizerClass(), "coAppName", coAppName);
    }

    public ObjectSynchronizer get(int objectSynchronizerId) throws IdMException {
        return (ObjectSynchronizer) dbAccessor.findObj(
                getObjectSynchronizerClass(), "id",
                new Integer(objectSynchronizerId));
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.calbedor.idm.model.sync.IObjectSynchronizerManager#pagedSynchronizers(com.calbedor.idm.data.service.SearchFilter)
     */
    public PagedList pagedSynchronizers(SearchFilter sf) {
        // Paging and filtering are left entirely to the accessor.
        return this.dbAccessor.pagedObjs(getObjectSynchronizerClass(), sf);
    }

    protected List listAllSynchronizers() throws IdMException {
        return dbAccessor.list(getObjectSynchronizerClass());
    }

    public void start() {
        // Configuration is loaded before the wrappers are built, so running and the thresholds
        // already hold their configured values when each wrapper starts.
        loadConfigurations();
        loadSynchronizers();
    }

    protected void loadSynchronizers() {
        // A failure while listing records is logged and swallowed, which leaves no wrappers
        // loaded; start still returns normally.
        try {
            List synchronizers = listAllSynchronizers();
            ObjectSynchronizer objectSynchronizer = null;
            for (int i = 0; i < synchronizers.size(); i++) {
                objectSynchronizer = (ObjectSynchronizer) synchronizers.get(i);
                loadSynchronizer(objectSynchronizer);
            }
        } catch (IdMException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * The wrapper gets this manager for both of its callback arguments. It is started with the
     * record's synchronizer name and configuration, and only then registered under the co-app
     * name. Any lookup by co-app name made during start therefore finds no entry for this co-app
     * yet.
     */
    protected void loadSynchronizer(ObjectSynchronizer objectSynchronizer) {
        SynchronizerWrapper synchronizerWrapper = new SynchronizerWrapper(this,
                objectSynchronizer, jobManager, idsCtx.getNodeKey(), this);
        synchronizerWrapper.setIDSContext(idsCtx);
        synchronizerWrapper.start(objectSynchronizer.getSynchronizerName(),
                objectSynchronizer.getConfiguration(), objectSynchronizer);
        synchronizerWrapper.setWorkingNode(this.idsCtx.getNodeKey());
        // put replaces any earlier wrapper stored under the same co-app name.
        synchronizerWrappers.put(objectSynchronizer.getCoAppName(),
                synchronizerWrapper);
        if (LOG.isDebugEnabled()) {
            LOG.debug("CoApp(" + objectSynchronizer.getCoAppName()
                    + ")'s synchronizer:" + synchronizerWrapper);
        }
    }

    protected SynchronizerWrapper getSynchronizerWrapper(SynchronizedJob job) {
        return getSynchronizerWrapper(job.getCoAppName());
    }

    /**
     * Returns null when no wrapper is loaded for the name.
     */
    public SynchronizerWrapper getSynchronizerWrapper(String coAppName) {
        SynchronizerWrapper synchronizerWrapper = (SynchronizerWrapper) synchronizerWrappers
                .get(coAppName);
        return synchronizerWrapper;
    }

    protected void unloadSynchronizers() {
        // Wrappers are stopped from a snapshot array and the map is cleared afterwards in one
        // step, so every wrapper is stopped before any entry is dropped.
        SynchronizerWrapper[] wrappers = getSynchronizerWrappers();
        for (int i = 0; i < wrappers.length; i++) {
            wrappers[i].stop();
        }
        synchronizerWrappers.clear();
    }

    /**
     * The wrapper is stopped before it is removed from the map. A missing wrapper is only logged
     * as an error and nothing is thrown.
     */
    protected void unloadSynchronizer(ObjectSynchronizer objectSynchronizer) {
        SynchronizerWrapper wrapper = getSynchronizerWrapper(objectSynchronizer
                .getCoAppName());
        if (wrapper != null) {
            wrapper.stop();
            synchronizerWrappers.remove(objectSynchronizer.getCoAppName());
        } else {
            LOG.error("Unload synchronizer ("
                    + sourceClass.getName() + ") failed by no wrapper. coAppName:"
                    + objectSynchronizer.getCoAppName());
        }
    }

    /**
     * Same as the record-based overload, but keyed directly by name.
     */
    protected void unloadSynchronizer(String coAppName) {
        SynchronizerWrapper wrapper = getSynchronizerWrapper(coAppName);
        if (wrapper != null) {
            wrapper.stop();
            synchronizerWrappers.remove(coAppName);
        } else {
            LOG.error("Unload synchronizer ("
                    + sourceClass.getName() + ") failed by no wrapper. coAppName:"
                    + coAppName);
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.calbedor.idm.model.sync.IObjectSynchronizerManager#stop()
     */
    public void stop() {
        // Only stops and drops the wrappers. Configuration and stored jobs are left untouched, and
        // start rebuilds the wrappers from the database.
        unloadSynchronizers();
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.calbedor.idm.model.sync.IObjectSynchronizerManager#update(com.calbedor.idm.data.bo.ObjectSynchronizer)
     */
    public void update(ObjectSynchronizer objectSynchronizer)
            throws IdMException {
        // The database update comes first. The running wrapper is then reloaded with the new name
        // and configuration rather than stopped and recreated.
        dbAccessor.update(objectSynchronizer);
        if (LOG.isDebugEnabled()) {
            LOG.debug("ObjectSynchronizer:" + objectSynchronizer);
        }
        updateSynchronizer(objectSynchronizer);
    }

    protected void updateSynchronizer(ObjectSynchronizer objectSynchronizer) {
        // A co-app with no loaded wrapper is only logged at info level and no wrapper is created
        // here, so a record updated without an earlier addNew or start stays unloaded.
        SynchronizerWrapper wrapper = getSynchronizerWrapper(objectSynchronizer.getCoAppName());
        if (wrapper != null) {
            wrapper.reload(objectSynchronizer.getSynchronizerName(),
                    objectSynchronizer.getConfiguration(), objectSynchronizer);
            LOG
                    .info(objectSynchronizer.getCoAppName() + "-"
                            + sourceClass.getName() + "'s synchronizer:"
                            + objectSynchronizer + " reloaded.");
        } else {
            LOG
                    .info(objectSynchronizer.getCoAppName() + "-"
                            + sourceClass.getName() + "'s synchronizer:"
                            + objectSynchronizer + " reload  failed by no wrapper.");
        }
    }

    public void executeJob(SynchronizedJob job) {
        // Re-queues a job for immediate sending: the tried count is reset to zero, the status to
        // tosend, the lock time to -1 and the follow time to now. The job is then persisted and
        // handed to the co-app's wrapper. A failed persist is logged, but the job is still queued.
        // With no wrapper for the co-app, nothing is changed or stored.
        if (job == null) {
            LOG.error("execute job wihle get job is null.");
            return;
        }
        SynchronizerWrapper synchronizerWrapper = getSynchronizerWrapper(job);
        if (synchronizerWrapper != null) {
            job.setTriedCount(0L);
            job.setStatus("tosend");
            job.setLockedTime(new Long(-1L));
            job.setFollowTime(System.currentTimeMillis());
            try {
                jobManager.updateJob(job);
            } catch (SynchronizerException e) {
                LOG.error("execute Job while update job,error:", e);
            }
            synchronizerWrapper.addJob(job);
        }
    }

    /**
     * @return Returns the jobClass.
     */
    public Class getJobClass() {
        return synchronizedJobClass;
    }

    /**
     * @return Returns the objectSynchronizerClass.
     */
    public Class getObjectSynchronizerClass() {
        return objectSynchronizerClass;
    }

    /**
     * Writes a manager-level entry with an empty co-app name; the result code is 0 on success and
     * -1 on failure.
     */
    private void log(String title, String errorMessage, boolean success) {
        this.logManager.log(title, "SYSTEM", (byte) 9,
                "", success ? 0 : -1, errorMessage);
    }

    private void log(String title, String errorMessage) {
        log(title, errorMessage, true);
    }

    public void afterFetchJob(SynchronizedJob currentJob,
            SynchronizerWrapper synchronizerWrapper) {
        // Both conditions guard the entry: it is built only at debug level, and the null check
        // avoids dereferencing a null job.
        if (LOG.isDebugEnabled() && currentJob != null) {
            log("应用(" + currentJob.getCoAppName() + ")提取到任务("
                    + currentJob.getClass() + ")，准备执行", currentJob.toString(),
                    synchronizerWrapper.getCoAppName());
        }
    }

    public void beforeCreate(String coAppName, String synchronizerName,
            boolean isSynchronize) {
        if (LOG.isDebugEnabled()) {
            log("应用(" + coAppName + ")同步器(" + synchronizerName + ")将初始化("
                    + isSynchronize + ")", "-", true, coAppName);
        }
    }

    /**
     * Takes no action before a fetch.
     */
    public void beforeFetchJob(SynchronizerWrapper synchronizerWrapper) {
    }

    public void beforeSynchronize(SynchronizedJob currentJob,
            SynchronizerWrapper synchronizerWrapper,
            ISynchronizer workingSynchronizer) {
        // Logged for every job, not only at debug level.
        log("应用(" + synchronizerWrapper.getCoAppName() + ")将执行任务("
                + currentJob + ")", "synchronizer:"
                + synchronizerWrapper.getSynchronizer());
    }

    public void onCreatedFail(String synchronizerName,
            SynchronizerWrapper synchronizerWrapper,
            ISynchronizer synchronizer, Object object) {
        // The detail object's text becomes the error text when one is given. Otherwise the entry
        // names the source class and uses a placeholder error text.
        if (object != null) {
            log("应用(" + synchronizerWrapper.getCoAppName() + ")的同步器("
                    + synchronizerName + ")创建失败 ", object.toString(), false,
                    synchronizerWrapper.getCoAppName());
        } else {
            log("应用(" + synchronizerWrapper.getCoAppName() + ")的的("
                    + sourceClass.getName() + ")同步器(" + synchronizerName + ")创建失败 ",
                    "-", false, synchronizerWrapper.getCoAppName());
        }
    }

    public void onCreatedSuccess(String synchronizerName,
            SynchronizerWrapper synchronizerWrapper,
            ISynchronizer synchronizer) {
        log("应用(" + synchronizerWrapper.getCoAppName() + ")的("
                + sourceClass.getName() + ")同步器(" + synchronizerName + ")成功创建", "");
    }

    /**
     * The exception's toString becomes the error text and the entry is marked as failed.
     */
    public void onStartedFail(String synchronizerName,
            SynchronizerWrapper synchronizerWrapper, SynchronizerException e) {
        log("应用(" + synchronizerWrapper.getCoAppName() + ")的("
                + sourceClass.getName() + ")同步器(" + synchronizerName + ")启动失败 ",
                e.toString(), false, synchronizerWrapper.getCoAppName());
    }

    public void onStopped(SynchronizerWrapper synchronizerWrapper) {
        // Requires the wrapper to still hold a synchronizer, since its toString is taken for the
        // error text.
        log("应用(" + synchronizerWrapper.getCoAppName() + ")的("
                + sourceClass.getName() + ")同步器("
                + synchronizerWrapper.getSynchronizer() + ")成功停止 ",
                synchronizerWrapper.getSynchronizer().toString());
    }

    /**
     * 默认处理返回失败，直接更新数据库或写入数据库中的方法
     */
    private void onResponseFailed(SynchronizedJob job, String errorMessage) {
        // A job not yet stored (transient) is inserted as a new row, and the message is not passed
        // along in that case. A stored job has the failure recorded through updateFail with the
        // message. Store errors are logged and swallowed, so the caller's logging still runs.
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Job failed:" + job + ",errorMessage:"
                        + errorMessage);
            }
            if (!job.isTransient()) {
                jobManager.updateFail(job, errorMessage);
            } else {
                jobManager.insertJob(job);
            }
        } catch (SynchronizerException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Uses the short message as the detail as well.
     */
    public void onSynchronizedFail(SynchronizerWrapper synchronizerWrapper,
    		SynchronizedJob job, String errorMessage, long timeInMillis) {
        onSynchronizedFail(synchronizerWrapper, job, errorMessage, errorMessage, timeInMillis);
    }

    public void onSynchronizedFail(SynchronizerWrapper synchronizerWrapper,
    		SynchronizedJob job, String errorMessage, String errDetail, long timeInMillis) {
        // The job store is updated before any logging. For example, objType User, co-app app1 and
        // the message timeout give the stored reason [同步对象：User/同步应用：app1]；错误原因：[timeout].
        onResponseFailed(job, "[同步对象：" + job.getObjType() + "/同步应用："
                + synchronizerWrapper.getCoAppName() + "]；错误原因：[" + errorMessage
                + "]");

        //日志的标题
        StringBuffer titleBuffer = new StringBuffer(job.getLogMessage());
        // For example, a job log message "add u1" with error timeout and 35 ms becomes the title
        // "add u1 执行失败：timeout；(35ms)".
        titleBuffer.append(" 执行失败：").append(errorMessage)
                .append("；");
        titleBuffer.append("(").append(timeInMillis).append("ms)");

        //日志的内容
        if (StringHelper.isEmpty(errDetail)) {
            // An empty detail falls back to the short message, so the log body always starts with
            // some error text.
            errDetail = errorMessage;
        }
        StringBuffer errorMessageBuffer = new StringBuffer(errDetail);
        errorMessageBuffer.append("，SynchronizedJob：")
        		.append(job.toString());
        ISynchronizer synchronizer = synchronizerWrapper.getSynchronizer();
        // The synchronizer's message and description are appended only when the wrapper currently
        // holds one.
        if (synchronizer != null) {
        	errorMessageBuffer.append("，其他信息：").append(synchronizer.getMessage()).append("；");
        	errorMessageBuffer.append("，同步组件：").append(synchronizer.toString()).append("。");
        }

        //记录在错误日志中
        LOG.error("[onSynchronizedFail]:"
                + synchronizerWrapper.getSynchronizer() + "," + job.getId()
                + "," + job.getUserName() + "," + errorMessageBuffer.toString());

        //记录在后台日志中
        jobLog(job, titleBuffer.toString(), errorMessageBuffer.toString());
    }

    /**
     * Sets the final status, then deletes or updates the row. Store errors are logged and do not
     * prevent the success entry. That entry is written with an empty error text, so its result
     * code is 0.
     */
    public void onSynchronizedSuccess(SynchronizerWrapper synchronizerWrapper,
    		SynchronizedJob job, long timeInMillis) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("[onSynchronizedSuccess]:"
                    + synchronizerWrapper.getSynchronizer() + ","
                    + job.getId());
        }
        try {
            //设置状态后判断是否删除发送成功的Job
        	setSyncJobStatus(job);
            // The choice depends on the status just set. When setSyncJobStatus returns early, the
            // job keeps the status it arrived with.
            if(isDelSendSucc(job)){
                jobManager.deleteJob(job.getId());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("get synchronize success result,and delete synchronizeID[" + job.getId() + "] of synchronizeJob.");
                }
            }else{
            	jobManager.updateJob(job);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("update synchronize[" + job.getId() + "] status is["+ job.getStatus() + "].");
                }
            }
        } catch (SynchronizerException e) {
            LOG.error(e.getMessage(), e);
        } catch (IdMException e) {
            LOG.error(e.getMessage(), e);
        }

        //日志的标题
        StringBuffer msgBuffer = new StringBuffer(job.getLogMessage());
        msgBuffer.append("执行成功");
        msgBuffer.append("(").append(timeInMillis).append("ms)");
        jobLog(job, msgBuffer.toString(), "");
    }

	/**
     * 获取系统配置，判断是否删除同步成功的Job
     */
    private boolean isDelSendSucc(SynchronizedJob job){
        // Deletion happens only when recording of successful jobs is off (the default) and the
        // status is exactly success. A job marked sended is always updated rather than deleted.
        boolean recordSendSucc = idsCtx.getGlobalConfigMgr().getConfigValueAsBool("sys.sync.whether.record.success.job", false);
        if(!recordSendSucc && "success".equals(job.getStatus())){
        	return true;
        }
    	return false;
    }
    
    /**
     * 设置job的状态
     */
    private void setSyncJobStatus(SynchronizedJob job)throws IdMException{
    	// Reads the co-app's user or group synchronizer record through the server's manager
    	// registry. The choice is made by whether objType equals the simple name of User; any
    	// other objType, including null, uses the group record. If the manager or the record is
    	// missing, the method logs and returns without touching the job.
    	String coAppName = job.getCoAppName();
		boolean isReturnResult = false;
		if(User.class.getSimpleName().equals(job.getObjType())){
			IObjectSynchronizerManager objectSynchronizerManager = BaseSynchronizeServer.findSynchronizerManagerBySynchronizer(UserSynchronizer.class);
			if(objectSynchronizerManager==null){
				LOG.error("objectSynchronizerManager is null,while synchronizerClass["+UserSynchronizer.class+",job["+job+"].");
				return ;
			}
			UserSynchronizer userSynchroinzer = (UserSynchronizer) objectSynchronizerManager.find(coAppName);
			if(userSynchroinzer==null){
				LOG.error("userSynchroinzer is null,while synchronizerClass["+UserSynchronizer.class+",coAppName["+coAppName+"],job["+job+"].");
				return ;
			}else{
				isReturnResult = userSynchroinzer.isReturnResult();
			}
		}else{
			IObjectSynchronizerManager objectSynchronizerManager = BaseSynchronizeServer.findSynchronizerManagerBySynchronizer(GroupSynchronizer.class);
			if(objectSynchronizerManager==null){
				LOG.error("objectSynchronizerManager is null,while synchronizerClass["+GroupSynchronizer.class+",job["+job+"].");
				return ;
			}else{
				GroupSynchronizer groupSynchronizer = (GroupSynchronizer) objectSynchronizerManager.find(coAppName);
				if(groupSynchronizer==null){
					LOG.error("groupSynchronizer is null,while synchronizerClass["+GroupSynchronizer.class+",coAppName["+coAppName+"],job["+job+"].");
					return ;
				}else{
					isReturnResult = groupSynchronizer.isReturnResult();
				}
			}
		}
		// Reached only when a record was found. The reason is cleared, and the status becomes
		// sended when the record asks for a returned result, or success otherwise.
		job.setReason("");
		if(!isReturnResult){//不需要返回同步结果
			job.setStatus("success");
		}else{//需要返回同步结果
			job.setStatus("sended");
		}
    }

    /**
     * A null new synchronizer is reported as the co-app switching to no synchronization.
     */
    public void onSynchronizerChanged(SynchronizerWrapper synchronizerWrapper,
            ISynchronizer newSynchronizer) {
        if (newSynchronizer != null) {
            log("应用(" + synchronizerWrapper.getCoAppName() + ")的("
                    + sourceClass.getName() + ")同步器成功更新为("
                    + newSynchronizer + ") ", "-");
        } else {
            log("应用(" + synchronizerWrapper.getCoAppName() + ")的("
                    + sourceClass.getName() + ")同步器成功更新为不同步", "-");
        }
    }

    /**
     * Unlike log, this tags the entry with the job's co-app. Any non-empty error text marks the
     * entry as failed (-1); null or empty text marks it as a success (0).
     */
    void jobLog(SynchronizedJob job, String title, String errorMessage) {
        logManager.log(title, "SYSTEM",
                (byte) 9, job.getCoAppName(), errorMessage != null
                        && errorMessage.length() > 0 ? -1
                        : 0, errorMessage);
    }

    /*
     * 要访问同步器对象数组的，请调用此方法。
     */
    public SynchronizerWrapper[] getSynchronizerWrappers() {
        // Returns a copy of the current values, so callers can stop or pause wrappers while the
        // map itself changes.
        return (SynchronizerWrapper[]) synchronizerWrappers.values().toArray(
                new SynchronizerWrapper[0]);
    }

    /**
     * Synchronized together with resume, so the flag and the fan-out to wrappers change as one
     * step. A call made while already paused does nothing.
     */
    public synchronized void pause() {
        if (running) {
            running = false;
            SynchronizerWrapper[] synchronizerWrappers = getSynchronizerWrappers();
            for (int i = 0; i < synchronizerWrappers.length; i++) {
                synchronizerWrappers[i].pause();
            }
        }
    }

    /**
     * Mirrors pause: does nothing while already running, otherwise sets the flag and resumes each
     * loaded wrapper.
     */
    public synchronized void resume() {
        if (!running) {
            running = true;
            SynchronizerWrapper[] synchronizerWrappers = getSynchronizerWrappers();
            for (int i = 0; i < synchronizerWrappers.length; i++) {
                synchronizerWrappers[i].resume();
            }
        }
    }

    /**
     * Requires a non-null synchronizer, whose toString becomes the error text of an entry logged
     * as a success.
     */
    public void onStartedSuccess(String synchronizerName,
            SynchronizerWrapper synchronizerWrapper,
            ISynchronizer synchronizer) {
        log("应用(" + synchronizerWrapper.getCoAppName() + ")的("
                + sourceClass.getName() + ")同步器(" + synchronizerName + ")成功启动 ",
                synchronizer.toString());
    }

    public void synchronize(SynchronizedJob job) throws SynchronizerException {
        // A job is stored only when its co-app has a wrapper that reports synchronization
        // configured. Otherwise it is dropped with only a debug log. Insert errors propagate to
        // the caller.
        if(synchronizationConfigurated(job.getCoAppName())){
            jobManager.insertJob(job);
            if (this.LOG.isDebugEnabled()) {
                log("应用(" + job.getCoAppName() + ")添加("
                        + getSourceClass().getName() + ")同步任务("
                        + job.getId() + ")成功。", job.toString(), job.getCoAppName());
            }
        } else {
            if (this.LOG.isDebugEnabled()) {
                log("(" + job.getCoAppName() + ")应用设置是不同步，放弃创建同步任务", "-",
                        job.getCoAppName());
            }
        }
    }

    /**
     * Always records success (0).
     */
    protected void log(String title, String errorMessage, String coApp) {
        log(title, errorMessage, true, coApp);
    }

    /**
     * Shared by the listener callbacks; the result code is 0 for success and -1 for failure.
     */
    void log(String title, String errorMessage, boolean success, String coAppName) {
        logManager.log(title, "SYSTEM",
                (byte) 9, coAppName, success ? 0
                        : -1, errorMessage);
    }

    /**
     * 加载配置，主要是的同步线程数量、失败重试阈值等配置信息
     */
    public void loadConfigurations() {
        // Each setting is read with -1 as the missing marker, so a stored value of -1 also counts
        // as missing. When a setting is missing, a default is written back to the global config
        // and the field is kept. Otherwise the config value replaces the field. For example, with
        // no sync.threadThreshold key the value 2 is stored; a stored 4 sets threadThreshold to 4.
        // Write failures are logged and the field keeps its value.
        int configValue = this.configMgr.getConfigValueAsInt(
                CONFIG_SYNC_THREAD_THRESHOLD, -1);
        if (configValue == -1) {
            try {//如果配置不存在则写入默认值
                this.configMgr.updateConfig(
                        CONFIG_SYNC_THREAD_THRESHOLD, String
                                .valueOf(threadThreshold));
            } catch (IdMException e) {
                LOG.error(e.getMessage(), e);
            }
        } else {
            this.threadThreshold = configValue;
        }

        configValue = this.configMgr.getConfigValueAsInt(
                CONFIG_SYNC_FAILEDCOUNT_THRESHOLD, -1);
        if (configValue == -1) {
            try {
                this.configMgr.updateConfig(
                        CONFIG_SYNC_FAILEDCOUNT_THRESHOLD, String
                                .valueOf(failedCountThreshold));
            } catch (IdMException e) {
                LOG.error(e.getMessage(), e);
            }
        } else {
            this.failedCountThreshold = configValue;
        }

        configValue = this.configMgr.getConfigValueAsInt(
                CONFIG_SYNC_RETRIED_THRESHOLD, -1);
        if (configValue == -1) {
            try {
                this.configMgr.updateConfig(
                        CONFIG_SYNC_RETRIED_THRESHOLD, String
                                .valueOf(retriedThreshold));
            } catch (IdMException e) {
                LOG.error(e.getMessage(), e);
            }
        } else {
            this.retriedThreshold = configValue;
        }

        configValue = this.configMgr.getConfigValueAsInt(
                CONFIG_SYNC_THREAD_SLEEP_DURATION, -1);
        if (configValue == -1) {
            try {
                this.configMgr.updateConfig(
                        CONFIG_SYNC_THREAD_SLEEP_DURATION, String
                                .valueOf(1000));
            } catch (IdMException e) {
                LOG.error(e.getMessage(), e);
            }
        } else {
            this.threadSleepDuration = configValue;
        }

        // A missing sync.status defaults to true, so synchronization runs unless the key is set to
        // false.
        this.running = this.configMgr.getConfigValueAsBool(
                CONFIG_SYNC_STATUS, true);

        if (LOG.isDebugEnabled()) {
            LOG.debug("sync.threadThreshold:" + this.threadThreshold + "," +
                    "sync.retriedThreshold" + ":" + this.retriedThreshold + "," +
                    "sync.status" + ":" + this.running);
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Stays 10000 unless loadConfigurations found sync.threadSleepDuration.
     */
    public int getThreadSleepDuration() {
        return threadSleepDuration;
    }

    /**
     * Delegates to the job manager with the caller's timeout and returns its count.
     */
    public int unlockJobs(int timeout) {
        return jobManager.unlockJobs(timeout);
    }

    public ISynchronizedJobManager getJobManager() {
        return jobManager;
    }

    /**
     * Writes a header line for each wrapper to the log, not to os; only the wrappers write to the
     * stream.
     */
    public void dump(OutputStream os) {
        SynchronizerWrapper[] synchronizerWrappers = getSynchronizerWrappers();
        for (int i = 0; i < synchronizerWrappers.length; i++) {
            LOG.info("\t\t==>>" + synchronizerWrappers[i] + "==:");
            synchronizerWrappers[i].dump(os);
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.calbedor.idm.model.sync.ISynchronizableProvider#getStatusDetail()
     */
    public Object getStatusDetail() {
        // Builds a new map of co-app name to each wrapper's detail on every call.
        Map statusDetails = new Hashtable();
        SynchronizerWrapper[] synchronizerWrappers = getSynchronizerWrappers();
        for (int i = 0; i < synchronizerWrappers.length; i++) {
            statusDetails.put(synchronizerWrappers[i].getCoAppName(),
                    synchronizerWrappers[i].getStatusDetail());
        }
        return statusDetails;
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.calbedor.idm.model.sync.ISynchronizableProvider#getSynchronizableProperties(java.lang.String,
     *      java.lang.String, java.lang.String)
     */
    public Map getSynchronizableProperties(String objectName, String coAppName,
            String operateType) {
        // Returns a new empty Hashtable, as does the overload with sourceName below.
        return new Hashtable();
    }

    /**
     * Has no body, so a call through this signature stores no job.
     */
    public void synchronize(String jobDN, String coAppName, String operation,
            Map properties) throws SynchronizerException {
    }

    public Class getSourceClass() {
        return sourceClass;
    }
    
    /**
     * 填充任务Job的属性
     */
    protected void populateJobProperties(String jobDN, String coAppName, String operation, Map properties,
			SynchronizedJob job) {

		// The job starts locked by this node, with lock and follow times both equal to this one
		// timestamp, a tried count of zero, status tosend and a single-space reason.
		long currentTime = System.currentTimeMillis();

		// coAppName must be set before the HTTP check, which finds the wrapper through the job's
		// co-app. userName must be set before setGroupDN, which falls back to it.
		job.setCoAppName(coAppName);
		job.setCreatedTime(currentTime);
		job.setOperation(operation);
		job.setUserName(jobDN);
		job.setTriedCount(0L);
		job.setLocker(idsCtx.getNodeKey());
		job.setStatus("tosend");
		job.setReason(" ");
		job.setFollowTime(currentTime);
		job.setLockedTime(currentTime);
		//如果是HTTP同步任务，则需要在此对用户密码进行加密，替换属性map中的用户密码
		if (this.isHttpSynchronizerJob(job)) {
			// For an HTTP synchronizer the password entry may be rewritten in the same map before
			// that map is attached. The setters below then read from this map.
			properties = this.encryptPwdWithSynchronizerConfig(coAppName, properties);
		}
		job.setProperties(properties);

		// Each setter returns the same job it was given, so these reassignments keep the same
		// object.
		job = setSourceName(job, properties);
		job = setGroupDN(job, properties);

		// 设置源dn
		job = setSourceBaseDN(job, properties);
		// 设置SourceFrom
		job = setSourceFrom(job, properties);
		// 设置组名称
		job = setGroupKey(job, properties);
		LOG.debug("create new job[" + job + "] with followTime[" + currentTime + "]");
	}
    
    /**
     * 获取同步器配置的加密算法
     */
    public String getSecurityAlgorithmConfigured(String coAppName) {
    	// Splits the wrapper's current configuration into tab-separated entries and returns the
    	// text after securityAlg: from the last entry that contains it. For example, url:h,
    	// securityAlg:DES and securityKey:k1 joined by tabs yield DES. Returns an empty string
    	// when there are no entries or no match, and returns one early at the first matching entry
    	// with an empty value. Requires a loaded wrapper for the co-app.
    	String securityAlgorithmValue = "";
    	SynchronizerWrapper wrapper = getSynchronizerWrapper(coAppName);
        String syncConfigures = wrapper.getCurrentConfigurations();
        LOG.debug("coApp["+coAppName+"] synchronizer's syncConfigures["+syncConfigures+"]");
        String[] syncConfiguresArray = StringHelper.split(syncConfigures, "\t");
        if(syncConfiguresArray == null || syncConfiguresArray.length == 0) {
        	LOG.error("coApp["+coAppName+"] synchronizer configuration is null, so return directly!");
        	return securityAlgorithmValue;
        }
        for(int i=0; i<syncConfiguresArray.length; i++) {
        	String syncConfig = syncConfiguresArray[i];
        	if(StringHelper.isEmpty(syncConfig)) {
        		continue;
        	}
        	// The marker may appear anywhere in the entry; the value is all the text after its
        	// first occurrence.
        	if(syncConfig.indexOf("securityAlg:") != -1) {
        		int securityAlgBeginIndex = syncConfig.indexOf("securityAlg:") + "securityAlg:".length();
        		securityAlgorithmValue = syncConfig.substring(securityAlgBeginIndex);
        		if(StringHelper.isEmpty(securityAlgorithmValue)) {//无需加密
    	        	LOG.error("coApp["+coAppName+"] synchronizer's securityAlgorithm is empty, so return directly!");
    	        	return "";
    	        }
    	        LOG.debug("coApp["+coAppName+"] synchronizer's securityAlgorithm["+securityAlgorithmValue+"]");
        	}
        }
    	return securityAlgorithmValue;
    }
    
    /**
     * 获取同步器配置的加密key
     */
    public String getSecurityKeyConfigured(String coAppName) {
    	// Uses the same parsing as the algorithm lookup, but for securityKey:. An empty value does
    	// not stop the loop, and the last matching entry wins; the example above yields k1. Also
    	// requires a loaded wrapper.
    	String securityKeyValue = "";
    	SynchronizerWrapper wrapper = getSynchronizerWrapper(coAppName);
        String syncConfigures = wrapper.getCurrentConfigurations();
        LOG.debug("coApp["+coAppName+"] synchronizer's syncConfigures["+syncConfigures+"]");
        String[] syncConfiguresArray = StringHelper.split(syncConfigures, "\t");
        if(syncConfiguresArray == null || syncConfiguresArray.length == 0) {
        	LOG.error("coApp["+coAppName+"] synchronizer configuration is null, so return directly!");
        	return securityKeyValue;
        }
        for(int i=0; i<syncConfiguresArray.length; i++) {
        	String syncConfig = syncConfiguresArray[i];
        	if(StringHelper.isEmpty(syncConfig)) {
        		continue;
        	}
        	if(syncConfig.indexOf("securityKey:") != -1) {
        		int securityKeyBeginIndex = syncConfig.indexOf("securityKey:") + "securityKey:".length();
        		securityKeyValue = syncConfig.substring(securityKeyBeginIndex);
    	        LOG.debug("coApp["+coAppName+"] synchronizer securityKey configured");
        	}
        }
    	return securityKeyValue;
    }
    
    /**
     * 根据同步配置，判断是否需要对properties的用户密码进行加密
     * 加密计划：
     * 1、如果需要加密，则添加属性isEncryptedByIDS，并设为true；
     * 2、对用户密码进行加密，替换其原属性值；
     * 3、添加属性encryptedUserPwd放加密后的密码；
     */
    private Map encryptPwdWithSynchronizerConfig(String coAppName, Map properties) {
    	//获取同步配置信息
    	SynchronizerWrapper wrapper = getSynchronizerWrapper(coAppName);
        // Scans the same tab-separated entries for both the algorithm and the key in a single
        // pass. A later match overrides an earlier one. An empty configuration returns the
        // properties unchanged.
        String syncConfigures = wrapper.getCurrentConfigurations();
        LOG.debug("coApp["+coAppName+"] synchronizer's syncConfigures["+syncConfigures+"]");
        String[] syncConfiguresArray = StringHelper.split(syncConfigures, "\t");
        if(syncConfiguresArray == null || syncConfiguresArray.length == 0) {
        	LOG.error("coApp["+coAppName+"] synchronizer configuration is null, so return directly!");
        	return properties;
        }
        //根据配置信息，选择加密算法
        String securityAlgorithmValue = "";
        String securityKeyValue = "";
        for(int i=0; i<syncConfiguresArray.length; i++) {
        	String syncConfig = syncConfiguresArray[i];
        	if(StringHelper.isEmpty(syncConfig)) {
        		continue;
        	}
        	if(syncConfig.indexOf("securityAlg:") != -1) {
        		int securityAlgBeginIndex = syncConfig.indexOf("securityAlg:") + "securityAlg:".length();
        		securityAlgorithmValue = syncConfig.substring(securityAlgBeginIndex);
        		// An empty algorithm value ends the scan at once and leaves the properties
        		// unchanged, even if a later entry holds a value.
        		if(StringHelper.isEmpty(securityAlgorithmValue)) {//无需加密
    	        	LOG.error("coApp["+coAppName+"] synchronizer's securityAlgorithm is empty, so return directly!");
    	        	return properties;
    	        }
    	        LOG.debug("coApp["+coAppName+"] synchronizer's securityAlgorithm["+securityAlgorithmValue+"]");
        	}
        	if(syncConfig.indexOf("securityKey:") != -1) {
        		int securityKeyBeginIndex = syncConfig.indexOf("securityKey:") + "securityKey:".length();
        		securityKeyValue = syncConfig.substring(securityKeyBeginIndex);
    	        LOG.debug("coApp["+coAppName+"] synchronizer securityKey configured");
        	}
        }
        //用户密码进行加密，替换properties map值
        if("DES".equals(securityAlgorithmValue)) {
        	if(StringHelper.isEmpty(securityKeyValue)) {
	        	LOG.error("coApp["+coAppName+"] synchronizer securityKey configuration is empty, so return directly!");
	        	return properties;
	        }
        	properties = this.desEncryptPwdProperty(properties, securityKeyValue);
        }
        if("BASE64".equals(securityAlgorithmValue)) {
        	properties = this.base64EncryptPwdProperty(properties);
        }
    	return properties;
    }
    
    /**
     * 对用户密码进行base64加密，替换其原属性值，并添加加密后的属性值encryptedUserPwd
     */
    private Map base64EncryptPwdProperty(Map properties) {
    	//首先找到properties中的plainUserPwd属性值；
    	boolean encryptResult = false;
    	// Only the plainUserPwd entry is rewritten, replaced by its Base64 encoding. The loop
    	// breaks right after replacing that value, and the marker entries are added only after the
    	// loop, so no new key is inserted while the key set is being iterated. A map without
    	// plainUserPwd is returned as is.
    	String base64EncryptedUserPwd = "";
    	for (Iterator iter = properties.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			if ("plainUserPwd"
					.equals(key)) {
				//并对该属性值进行base64加密，最后将加密后的值填入properties中
				String plainUserPwd = (String) properties.get(key);

				base64EncryptedUserPwd = Base64Util.encode(plainUserPwd);
				LOG.debug("plainUserPwd encoded by BASE64");
				
				properties.put(key, base64EncryptedUserPwd);
				encryptResult = true;
				break;
			}
		}
    	if(encryptResult) {//如果进行加密，则添加属性isEncryptedByIDS及加密后的密码encryptedUserPwd
    		properties.put("isEncryptedByIDS", "true");//标识已经过IDS加密
    		// The encoded value is stored twice: under plainUserPwd and under encryptedUserPwd.
    		properties.put("encryptedUserPwd", base64EncryptedUserPwd);//加密后的密码
    	}
    	return properties;
    }
    
    /**
     * 对用户密码进行DES加密，替换其原属性值，并添加加密后的属性值encryptedUserPwd
     */
    private Map desEncryptPwdProperty(Map properties, String securityKey) {
    	//首先找到properties中的plainUserPwd属性值；
    	boolean encryptResult = false;
    	// Works like the Base64 variant, but encrypts the bytes of the value (platform default
    	// charset) with DES and the configured key, giving a hex string. If encryption throws, the
    	// error is logged, the entry is written back with its original value and no marker entries
    	// are added. isEncryptedByIDS therefore appears only when encryption succeeded.
    	String desEncryptedUserPwd = "";
    	for (Iterator iter = properties.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			if ("plainUserPwd"
					.equals(key)) {
				//并对该属性值进行DES加密，最后将加密后的值填入properties中
				String plainUserPwd = (String) properties.get(key);
				desEncryptedUserPwd = plainUserPwd;
				try {
					desEncryptedUserPwd = DesEncryptUtil.encryptToHex(plainUserPwd.getBytes(), securityKey);
					LOG.debug("desEncryptedUserPwd["+desEncryptedUserPwd+"]");
					encryptResult = true;
				} catch(Exception e) {
					LOG.error("error while encrypt plainUserPwd, error info:"+e);
				}
				
				properties.put(key, desEncryptedUserPwd);
				break;
			}
		}
    	if(encryptResult) {//如果进行加密，则添加属性isEncryptedByIDS及加密后的密码encryptedUserPwd
    		properties.put("isEncryptedByIDS", "true");//标识已经过IDS加密
    		properties.put("encryptedUserPwd", desEncryptedUserPwd);//加密后的密码
    	}
    	return properties;
    }
    
    /**
     * 判断是否为HTTP同步的Job
     * 判断依据为：同步应用对应的同步器名称是否为com.trs.idm.model.sync.synchronizer.HTTPSynchronizer
     */
    private boolean isHttpSynchronizerJob(SynchronizedJob job) {
    	// Returns false for a null job or a co-app with no loaded wrapper. Otherwise the result is
    	// a case-insensitive match of the wrapper's current synchronizer name against
    	// HTTP_SYNCHRONIZER_NAME.
    	if(job == null) {
    		return false;
    	}
    	String coAppName = job.getCoAppName();
    	SynchronizerWrapper wrapper = getSynchronizerWrapper(coAppName);
    	if(wrapper == null) {
    		return false;
    	}
		if(BaseObjectSynchronizerManager.HTTP_SYNCHRONIZER_NAME.equalsIgnoreCase(wrapper.getCurrentSynchronizerName())) {
			return true;
		} else {
			return false;
		}
    }
    
    private SynchronizedJob setSourceBaseDN(SynchronizedJob job, Map properties) {
		// A missing or empty value becomes an empty string rather than null; setSourceFrom below
		// does the same.
		String sourceBaseDN = (String) properties.get("sourceBaseDN");
		if(!StringHelper.isEmpty(sourceBaseDN)) {
			job.setSourceBaseDN(sourceBaseDN);
		} else {
			// 未设置时直接设置为空字符
			job.setSourceBaseDN("");
		}
		return job;
	}

	private SynchronizedJob setSourceFrom(SynchronizedJob job, Map properties) {
		String sourceFrom = (String) properties.get("sourceFrom");
		if(!StringHelper.isEmpty(sourceFrom)) {
			job.setSourceFrom(sourceFrom);
		} else {
			// 未设置时直接设置为空字符
			job.setSourceFrom("");
		}
		return job;
	}
	
	private SynchronizedJob setGroupKey(SynchronizedJob job, Map properties) {
		// Reads groupName. When it is missing or empty, the group key is left as it was rather
		// than cleared.
		String groupKey = (String) properties.get("groupName");
		if(!StringHelper.isEmpty(groupKey)) {
			job.setGroupKey(groupKey);
		}
		return job;
	}

	private SynchronizedJob setGroupDN(SynchronizedJob job, Map properties) {
		// Falls back to the job's userName, which populateJobProperties has already set to jobDN.
		// For example, with no groupDN property and jobDN uid=u1, the group DN becomes uid=u1.
		String groupDN = (String) properties.get("groupDN");

		if (StringHelper.isEmpty(groupDN)) {
			// 未设置组DN时，使用任务的DN
			job.setGroupDN(job.getUserName());
		} else {
			job.setGroupDN(groupDN);
		}

		this.LOG.debug("get groupDN[" + groupDN + "] by SynchronizedJob["
				+ job + "] and sync properties[" + properties + "]");

		return job;
	}

	/**
	 * 该方法通过job的properties内容，判断sourceName的值，未设置时默认为ids_internal
	 */
	private SynchronizedJob setSourceName(SynchronizedJob job, Map properties) {
		// A missing or empty sourceName becomes ids_internal.
		String sourceName = (String) properties
				.get("sourceName");
		if (!StringHelper.isEmpty(sourceName)) {
			job.setSourceName(sourceName);
		} else {// 默认设置
			job.setSourceName("ids_internal");
		}
		return job;
	}


    public void reconfigure() {
        // Reloads config locally first, then broadcasts a SynchronizationConfigMessage to the
        // cluster. Wrappers already loaded are not rebuilt here.
        loadConfigurations();
        SynchronizationConfigMessage configMessage = new SynchronizationConfigMessage();
        this.idsCtx.sendClusterMessage(configMessage);
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.calbedor.idm.model.sync.IObjectSynchronizerManager#getFailedCountThreshold()
     */
    public int getFailedCountThreshold() {
        // Stays 20 unless sync.failedCountThreshold was found in config.
        return failedCountThreshold;
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.calbedor.idm.model.sync.ISynchronizableProvider#getRootUrl(java.lang.String)
     */
    public String getRootUrl(String coAppName) {
        // Logs and returns an empty string when the co-app is unknown, so callers never receive
        // null from here.
        CoApp coApp = this.idsCtx.getCoAppManager().findCoAppByName(coAppName);
        if (coApp != null) {
            return coApp.getRootUrl();
        }
        LOG.error("Can't get (" + coAppName + ") root url for Synchronizer.");
        return "";
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.calbedor.idm.model.sync.IObjectSynchronizerManager#getLoadThreshold()
     */
    public int getLoadThreshold() {
        // Always 500, since loadConfigurations reads no setting for it.
        return loadThreshold;
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.calbedor.idm.model.sync.IObjectSynchronizerManager#getRetriedThreshold()
     */
    public int getRetriedThreshold() {
        // Reflects sync.retriedThreshold after loadConfigurations, otherwise 10.
        return retriedThreshold;
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.calbedor.idm.model.sync.IObjectSynchronizerManager#synchronizationConfigurated(java.lang.String)
     */
    public boolean synchronizationConfigurated(String coAppName) {
        // Returns false when no wrapper is loaded for the co-app; otherwise the wrapper decides.
        SynchronizerWrapper wrapper = getSynchronizerWrapper(coAppName);
        if (wrapper == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Can't get(" + sourceClass.getName() + ") synchronizerWrapper by "
                        + coAppName);
            }
            return false;
        }
        return wrapper.synchronizerConfigurated();
    }

    /**
     * Does the same lookup as actionConfigurated below and differs only in its debug text; both
     * defer to the wrapper's per-action check.
     */
    public boolean synchronizationConfigurated(String coAppName, String action) {
        SynchronizerWrapper wrapper = getSynchronizerWrapper(coAppName);
        if (wrapper == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("CoAppName:" + coAppName + ",action:" + action
                        + " no (" + sourceClass.getName() + ") synchronizerWrapper found.");
            }
            return false;
        }
        return wrapper.actionConfigurated(action);
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.calbedor.idm.model.sync.IObjectSynchronizerManager#actionConfigurated(java.lang.String, java.lang.String)
     */
    public boolean actionConfigurated(String coAppName, String action) {
        SynchronizerWrapper wrapper = getSynchronizerWrapper(coAppName);
        if (wrapper == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("CoAppName:" + coAppName + ",action:" + action
                        + " no synchronizerWrapper found.");
            }
            return false;
        }
        return wrapper.actionConfigurated(action);
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.calbedor.idm.model.sync.IObjectSynchronizerManager#getSynchronizerSimpleStatus(java.lang.String)
     */
    public String getSynchronizerSimpleStatus(String coAppName) {
        // Returns a readable message instead of null when nothing is loaded, so the result can be
        // shown directly.
        SynchronizerWrapper wrapper = getSynchronizerWrapper(coAppName);
        if (wrapper == null) {
            return "CoApp (" + coAppName + ") is no synchronizer configurated.";
        }
        return wrapper.getSimpleStatus();
    }

    public void unloadJobs(String coAppName, String reason, int unloaded) {
        // Only logs the count, and only at debug level; the jobs themselves are not touched here.
        if (LOG.isDebugEnabled()) {
            log("应用(" + coAppName + ")因为'" + reason + "'卸载掉(" + unloaded + ")个任务", "-");
        }
    }

    public Map getSynchronizableProperties(String objectName,
            String sourceName, String coAppName, String operateType) {
        // Returns a new empty Hashtable.
        return new Hashtable();
    }    
}
