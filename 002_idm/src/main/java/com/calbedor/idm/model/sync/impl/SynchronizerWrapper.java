/*
 * Runs one background worker thread per co-application that takes synchronization jobs from a job
 * manager and pushes each one through an ISynchronizer built by reflection. start and reload
 * create the synchronizer from a class name and a configuration string, and that string also feeds
 * the connection info and the set of allowed actions. The worker then calls doSynchronize every
 * 100 ms. Each pass takes a job from a local buffer, refills the buffer from the job manager only
 * when it is empty, and reports each step to the listener. The wrapper counts as running only
 * while the provider is running, a synchronizer exists and failures stay under the provider's
 * threshold; otherwise buffered jobs are handed back. For the JMS synchronizer class, a result
 * receiver may be started and stopped alongside the synchronizer.
 */
package com.calbedor.idm.model.sync.impl;

import com.calbedor.idm.data.bo.ObjectSynchronizer;
import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.sync.ConnectionInfo;
import com.calbedor.idm.model.sync.ISyncResultReceiver;
import com.calbedor.idm.model.sync.ISynchronizedJobManager;
import com.calbedor.idm.model.sync.ISynchronizer;
import com.calbedor.idm.model.sync.ISynchronizerWrapperListener;
import com.calbedor.idm.model.sync.SynchronizerException;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.StringParserUtil;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SynchronizerWrapper
{
  private static final Logger LOG = Logger.getLogger(SynchronizerWrapper.class);
  /**
   * Local buffer of fetched jobs, taken from the head one at a time; addJob and fetchJob lock on
   * this list object itself.
   */
  private List jobs = new ArrayList();
  
  /**
   * Key/value settings parsed from the configuration string. startSynchronizer replaces it with a
   * new instance, and getJobConnections adds entries to it in place.
   */
  private ConnectionInfo connectionInfo = new ConnectionInfo();
  /**
   * Synchronizer used by the current doSynchronize pass. It can differ from synchronizer once
   * reload swaps in a new one, and it is null between passes.
   */
  private ISynchronizer workingSynchronizer = null;
  private ISynchronizableProvider provider = null;
  /**
   * Synchronizer built by the last start or reload. It is null when none is configured or creation
   * failed, and that makes isRunning false.
   */
  private ISynchronizer synchronizer = null;
  private ISyncResultReceiver syncResultReceiver = null;
  /**
   * Used as a set of lower-case action names whose values are empty strings; the key "*" allows
   * every action.
   */
  private Map configuratedActions = new Hashtable();
  
  private String threadName;
  protected ISynchronizerWrapperListener listener;
  /**
   * Name and configuration from the last successful startSynchronizer; after a failure they become
   * "none" and empty. reload compares new values against these.
   */
  private String currentSynchronizerName = "";
  private String currentConfigurations = "";
  
  private String coAppName;
  
  private SynchronizedJob currentJob = null;
  private String currentNode;
  private String workingNode;
  private ISynchronizedJobManager jobManager;
  /**
   * Counts every job handed to synchronization, whether it then succeeds, fails or is skipped for
   * its status.
   */
  private int synchronizedCount = 0;
  private int loadedCount = 0;
  /**
   * Sum of elapsed time across synchronize calls; a call that returns early for an
   * already-finished status adds 0.
   */
  private long synchronizedTimeInMillis = 0L;
  /**
   * Wall-clock time of the last successful synchronizer call, 0 until one succeeds.
   */
  private long lastestSynchronized = 0L;
  
  private int successSynchronizedCount = 0;
  /**
   * Failures since the last reload that changed the synchronizer. Once this reaches the provider's
   * failed-count threshold, isRunning turns false.
   */
  private int failSynchronizedCount = 0;
  
  /**
   * Creation time of the current synchronizer instance; it is only reported.
   */
  private long synchronizerCreated = 0L;
  
  private SynchronizerWrapper.Worker worker;
  private static final String CLASSNAME_SOCKET_SYNCHRONIZER = "com.calbedor.idm.model.sync.synchronizer.SocketSynchronizer";
  
  /**
   * Stores collaborators only; no synchronizer or thread exists until start is called. The thread
   * name and coAppName both come from objectSynchronizer.
   */
  public SynchronizerWrapper(ISynchronizerWrapperListener listener, ObjectSynchronizer objectSynchronizer, ISynchronizedJobManager jobManager, String currentNode, ISynchronizableProvider provider)
  {
    this.listener = listener;
    this.jobManager = jobManager;
    this.threadName = new StringBuilder("TRSIDS.SynchronizationServer.SynchronizerWrapper-").append(objectSynchronizer.getCoAppName()).toString();
    this.coAppName = objectSynchronizer.getCoAppName();
    this.currentNode = currentNode;
    this.provider = provider;
    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder("listener:").append(listener).append(",objectSynchronizer:").append(objectSynchronizer).append(",provider:").append(provider).toString());
    }
  }
  
  /**
   * Null, empty, or "none" in any letter case counts as unconfigured.
   */
  protected boolean synchronizerConfigurated(String synchronizerName) {
    return (synchronizerName != null) && (synchronizerName.length() != 0) && (!"none".equalsIgnoreCase(synchronizerName));
  }
  
  public boolean synchronizerConfigurated()
  {
    return synchronizerConfigurated(this.currentSynchronizerName);
  }
  
  /**
   * Returns false whenever no synchronizer exists. The action is lower-cased to match the keys
   * that parseConfiguratedActions stores, and a "*" entry allows anything. Example: with actions
   * "Insert,Update", "UPDATE" is allowed and "delete" is not.
   */
  public boolean actionConfigurated(String action) {
    boolean actionConfigurated = false;
    if ((this.synchronizer != null) && (action != null))
    {
      String actionLowerCase = action.toLowerCase();
      if (this.configuratedActions.get("*") != null) {
        actionConfigurated = true;
      } else if (this.configuratedActions.get(actionLowerCase) != null) {
        actionConfigurated = true;
      }
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder("Action:").append(action).append(",actionConfigurated:").append(actionConfigurated).toString());
    }
    return actionConfigurated;
  }

  /**
   * Resets the name, configuration and connection info first, so after any failure the wrapper
   * reports "none" and this returns null. On success, connection info and actions are filled
   * before synchronizer.start, because start receives getJobConnections. The caller stores the
   * result in the synchronizer field.
   */
  protected synchronized ISynchronizer startSynchronizer(String synchronizerName, String configurations)
  {
    this.listener.beforeCreate(this.coAppName, synchronizerName, synchronizerConfigurated(synchronizerName));
    this.currentSynchronizerName = "none";
    this.currentConfigurations = "";
    this.connectionInfo = new ConnectionInfo();
    ISynchronizer synchronizer = null;
    // An unconfigured name returns null without a create attempt; the listener sees only
    // beforeCreate.
    if (!synchronizerConfigurated(synchronizerName)) {
      LOG.info(new StringBuilder("CoApp(").append(this.coAppName).append(")'s startSynchronizer/!isSynchronize()=").append(synchronizerConfigurated(synchronizerName)).toString());
    } else {
      try {
        synchronizer = createSynchronizer(synchronizerName, configurations);
      } catch (SynchronizerException e) {
        LOG.error(e.getMessage(), e);
        this.listener.onCreatedFail(synchronizerName, this, synchronizer, e);
      }
      if (synchronizer == null) {
        LOG.error(new StringBuilder("CoApp (").append(this.coAppName).append(")'s synchronizer==null").toString());
        this.listener.onCreatedFail(synchronizerName, this, synchronizer, null);
      } else {
        LOG.info(new StringBuilder("CoApp (").append(this.coAppName).append(")'s synchronizer:").append(synchronizer).append(" created.").toString());
        this.currentSynchronizerName = synchronizerName;
        this.currentConfigurations = configurations;
        // Must come before parseConfiguratedActions, which reads the "actions" key and the
        // per-action keys from this map.
        this.connectionInfo.putAll(StringParserUtil.String2Map(configurations));
        LOG.debug(new StringBuilder("ConnectionInfo:").append(this.connectionInfo).append(" with configuraitons:").append(configurations).toString());
        parseConfiguratedActions();
        synchronizer.start(getJobConnections());
        this.listener.onStartedSuccess(synchronizerName, this, synchronizer);
      }
    }
    return synchronizer;
  }
  
  /**
   * A failed creation is only logged and leaves the field as it was. The receiver is started only
   * when a synchronizer exists, so start and reload call this after setting synchronizer.
   */
  private synchronized ISyncResultReceiver startSyncResultReceiver(String syncResultReceiverName, String configurations) {
	try {
	  this.syncResultReceiver = createSyncResultReceiver(syncResultReceiverName, configurations);
	} catch (SynchronizerException e) {
	  LOG.error(new StringBuilder("start syncResultReceiver fail, syncResultReceiverName: ")
	      .append(syncResultReceiverName).append(", configurations: ").append(configurations)
	      .toString(), e);
	    
	}
	if ((this.synchronizer != null) && (this.syncResultReceiver != null)) {
	  LOG.info(new StringBuilder("CoApp (").append(this.coAppName).append(")'s synchronizer:")
		  .append(this.synchronizer).append(" created.").toString());
      this.syncResultReceiver.start(this.idsCtx, getJobConnections());
	}
	return this.syncResultReceiver;
  }
  
  /**
   * Rebuilds the action set from the "actions" setting. If the setting is absent, all actions are
   * allowed through "*"; otherwise it is read as a comma-separated list and lower-cased. Because
   * actionConfigurated checks "*" first, a "----" removal below matters only when an explicit list
   * was given. Example: actions "insert,DELETE" with delete set to "----" leaves only insert.
   */
  private void parseConfiguratedActions()
  {
    this.configuratedActions.clear();
    String configurated = this.connectionInfo.getConfiguration("actions");
    
    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder("SynchronizerWrapper(").append(this.coAppName).append(") actions configurated:").append(configurated).toString());
    }
    if (configurated == null)
    {
      this.configuratedActions.put("*", "");
    } else {
      String[] arrConfiguratedActions = StringHelper.split(configurated, ",");
      // If split yields null, the set stays empty and actionConfigurated then allows no action.
      if (arrConfiguratedActions != null) {
        for (int i = 0; i < arrConfiguratedActions.length; i++) {
          this.configuratedActions.put(arrConfiguratedActions[i].toLowerCase(), "");
        }
      }
    }
    // an action configured as "----" is switched off
    if ("----".equals(this.connectionInfo.getConfiguration("delete"))) {
      this.configuratedActions.remove("delete");
    }
    if ("----".equals(this.connectionInfo.getConfiguration("insert"))) {
      this.configuratedActions.remove("insert");
    }
    if ("----".equals(this.connectionInfo.getConfiguration("update"))) {
      this.configuratedActions.remove("update");
    }
    if (LOG.isDebugEnabled()) {
      String[] actions = (String[])this.configuratedActions.keySet().toArray(new String[0]);
      StringBuffer actionBuffer = new StringBuffer();
      for (int i = 0; i < actions.length; i++) {
        actionBuffer.append(actions[i]).append(",");
      }
      if (LOG.isDebugEnabled())
        LOG.debug(new StringBuilder("SynchronizerWrapper(").append(this.coAppName).append(") adjusted configuratedAction:").append(actionBuffer.toString()).toString());
    }
  }
  
  /**
   * Instantiates the class named by synchronizerName through its public no-argument constructor.
   * The three reflection errors are logged and rethrown as SynchronizerException, which
   * startSynchronizer catches. The creation time is recorded only after the listener's
   * onCreatedSuccess returns.
   */
  protected ISynchronizer createSynchronizer(String synchronizerName, String configuration)
    throws SynchronizerException
  {
    if ("none".equalsIgnoreCase(synchronizerName)) {
      throw new SynchronizerException("synchronizerName == none");
    }
    ISynchronizer synchronizer = null;
    try {
      synchronizer = (ISynchronizer)Class.forName(synchronizerName).newInstance();
      this.listener.onCreatedSuccess(synchronizerName, this, synchronizer);
      this.synchronizerCreated = System.currentTimeMillis();
    }
    catch (InstantiationException e)
    {
      LOG.error(e.getMessage(), e);
      throw new SynchronizerException(e.getMessage(), e);
    }
    catch (IllegalAccessException e) {
      LOG.error(e.getMessage(), e);
      throw new SynchronizerException(e.getMessage(), e);
    }
    catch (ClassNotFoundException e) {
      LOG.error(e.getMessage(), e);
      throw new SynchronizerException(e.getMessage(), e);
    }
    return synchronizer;
  }
  
  /**
   * Uses the same reflective creation as createSynchronizer, but it also rejects names that
   * StringHelper.isEmpty reports as empty, and it notifies no listener.
   */
  private ISyncResultReceiver createSyncResultReceiver(String syncResultReceiverName, String configuration)
	    throws SynchronizerException {
	  if (("none".equalsIgnoreCase(syncResultReceiverName))
	      || (StringHelper.isEmpty(syncResultReceiverName))) {
	    throw new SynchronizerException("syncResultReceiverName == none");
	  }
	  ISyncResultReceiver syncResultReceiver = null;
	  try {
	    syncResultReceiver = (ISyncResultReceiver)Class.forName(syncResultReceiverName).newInstance();
	  }
	  catch (InstantiationException e) {
	    LOG.error(e.getMessage(), e);
	    throw new SynchronizerException(e.getMessage(), e);
	  }
	  catch (IllegalAccessException e) {
	    LOG.error(e.getMessage(), e);
	    throw new SynchronizerException(e.getMessage(), e);
	  }
	  catch (ClassNotFoundException e) {
	    LOG.error(e.getMessage(), e);
	    throw new SynchronizerException(e.getMessage(), e);
	  }
	  return syncResultReceiver;
	}
  
  
  /**
   * Stops the given receiver and clears the field, so the JMS branch of startSyncResultReceiver
   * creates a new one on a later start or reload that asks for results.
   */
  private synchronized void stopSyncResultReceiver(ISyncResultReceiver syncResultReceiver) {
	if (syncResultReceiver != null) {
	  syncResultReceiver.stop();
	  LOG.info(new StringBuilder("CoApp(").append(this.coAppName)
        .append(")'s syncResultReceiver(").append(syncResultReceiver)
        .append(") is stopped,this:").append(this).toString());
      this.syncResultReceiver = null;
	}
  }
  
  /**
   * Stops the given instance and tells the listener. It does not clear the synchronizer or
   * workingSynchronizer fields; the callers manage those.
   */
  protected synchronized void stopSynchronizer(ISynchronizer synchronizer) {
    if (synchronizer != null) {
      synchronizer.stop();
      this.listener.onStopped(this);
      LOG.info(new StringBuilder("CoApp(").append(this.coAppName).append(")'s synchronizer(").append(synchronizer).append(") is stopped,this:").append(this).toString());
      synchronizer = null;
    }
  }
  
  public void addJob(SynchronizedJob job) {
    // The buffer is guarded by a lock on the list object. fetchJob refills the same list while it
    // holds that lock.
    synchronized (this.jobs) {
      this.jobs.add(job);
    }
  }
  
  /**
   * Hands out buffered jobs first, and only an empty buffer triggers a load. Returns null when the
   * buffer is empty and the wrapper is not running, or when the load brings nothing.
   */
  SynchronizedJob fetchJob() {
    synchronized (this.jobs) {
      SynchronizedJob job = this.jobs.size() > 0 ? (SynchronizedJob)this.jobs.remove(0) : null;
      if (job != null) {
        return job;
      }
      if (isRunning()) {
        // A load happens only when the buffer is empty and the wrapper is running. The buffer is
        // then filled with whatever the manager returns, and loadedCount counts load calls,
        // including those that return no jobs.
        this.jobs.addAll(this.jobManager.loadJobs(this.provider.getLoadThreshold(), this.provider.getRetriedThreshold(), this.coAppName));
        this.loadedCount += 1;
      }
      return this.jobs.size() > 0 ? (SynchronizedJob)this.jobs.remove(0) : null;
    }
  }
  
  /**
   * Looks up missing job properties from the provider, then skips jobs already in a finished
   * status without any listener call. Otherwise it marks the job "sending" through the job manager
   * before calling the synchronizer. Each failure is reported to the listener with its elapsed
   * time and leaves as a SynchronizerException, and the finally block adds the elapsed time to the
   * total in every case.
   */
  private void synchronize(ISynchronizer synchronizer, SynchronizedJob job) throws SynchronizerException
  {
    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder("CoApp(").append(this.coAppName).append(")'s (").append(job.getId()).append(") begined by ").append(synchronizer.getName()).append(".at ")
          .append(new Date()).append(", with SynchronizedJob:").append(job).append(",connectionsInfo:")
          .append(getJobConnections()).toString());
    }
    
    long synchronizeStarted = System.currentTimeMillis();
    long timeInMillis = 0L;
    
    try
    {
      // Properties are fetched only when the job's own value is null or empty.
      if ((job.getProperties() == null) || (job.getProperties().length() == 0)) {
        job.setProperties(this.provider.getSynchronizableProperties(job.getUserName(), job.getSourceName(), 
          job.getCoAppName(), job.getOperation()));
      }
      // This early return counts as a success in doSynchronize, because no exception is thrown.
      if ((job.getStatus().equals("sended")) || 
        (job.getStatus().equals("success")) || 
        (job.getStatus().equals("sendedfail")))
      {
        return;
      }
      this.jobManager.updateStatus(job, "sending");
      
      synchronizer.synchronize(job, getJobConnections());
      
      this.lastestSynchronized = System.currentTimeMillis();
      timeInMillis = System.currentTimeMillis() - synchronizeStarted;
      this.listener.onSynchronizedSuccess(this, job, timeInMillis);
      if (LOG.isDebugEnabled())
        LOG.debug(new StringBuilder("CoApp(").append(this.coAppName).append(")'s (").append(job.getId()).append(") finished by ").append(synchronizer.getName()).append(".at ").append(new Date()).toString()); 
    }
    catch (SynchronizerException e) {
      timeInMillis = System.currentTimeMillis() - synchronizeStarted;
      this.listener.onSynchronizedFail(this, job, e.getMessage(), e.getErrCtxInfo(), timeInMillis);
      LOG.error(new StringBuilder("CoApp(").append(this.coAppName).append(")'s (").append(job.getId()).append(") finsiehd error by ").append(synchronizer.getClass().getName()).append(".exception: '").append(e.getMessage()).append("'. at ").append(new Date()).append(",connections:").append(this.connectionInfo.toString()).toString(), e);
      throw e;
    }
    catch (Exception e)
    {
      timeInMillis = System.currentTimeMillis() - synchronizeStarted;
      this.listener.onSynchronizedFail(this, job, e.getMessage(), e.getMessage(), timeInMillis);
      LOG.error(new StringBuilder("CoApp(").append(this.coAppName).append(")'s (").append(job.getId()).append(") finsiehd error by ").append(synchronizer.getClass().getName()).append(".exception: '").append(e.getMessage()).append("' .at ").append(new Date()).append(",connections:").append(this.connectionInfo.toString()).toString(), e);
      throw new SynchronizerException(e.getMessage(), e);
    }
    finally
    {
      this.synchronizedTimeInMillis += timeInMillis;
    }
  }
  
  private boolean isSocketSynchronizer(String synchronizerName) {
    return "com.calbedor.idm.model.sync.synchronizer.SocketSynchronizer".equalsIgnoreCase(synchronizerName);
  }
  
  /**
   * Returns the shared connectionInfo object itself, so the puts below change the map that every
   * later caller sees. For the socket synchronizer, each action key points at the provider's root
   * URL for this co-app. The URL is read again on each call, so a changed URL applies to the next
   * job. IDSContext is added on every call.
   */
  protected ConnectionInfo getJobConnections() {
    ConnectionInfo currentConnectionInfo = this.connectionInfo;
    
    if (isSocketSynchronizer(this.currentSynchronizerName)) {
      String rootUrl = this.provider.getRootUrl(this.coAppName);
      if (LOG.isDebugEnabled()) {
        LOG.debug(new StringBuilder("CoApp(").append(this.coAppName).append(")'s currentRootUrl:").append(rootUrl).toString());
      }
      currentConnectionInfo.put("insert", rootUrl);
      currentConnectionInfo.put("addAuth_insert", rootUrl);
      currentConnectionInfo.put("delete", rootUrl);
      currentConnectionInfo.put("cancelAuth_delete", rootUrl);
      currentConnectionInfo.put("update", rootUrl);
      
      currentConnectionInfo.put("enableUser", rootUrl);
      currentConnectionInfo.put("disableUser", rootUrl);
      currentConnectionInfo.put("update", rootUrl);
      
      currentConnectionInfo.put("moveToGroup", rootUrl);
      currentConnectionInfo.put("removeFromGroup", rootUrl);
    }
    currentConnectionInfo.put("IDSContext", this.idsCtx);
    return currentConnectionInfo;
  }
  
  /**
   * Hands the buffered jobs back to the job manager and reports the count it returns; an empty
   * buffer does nothing.
   */
  private void unloadJobs(String reason) {
    if (this.jobs.size() > 0) {
      int unloaded = this.jobManager.unloadJobs(this.jobs);
      this.listener.unloadJobs(this.coAppName, reason, unloaded);
    }
  }
  
  /**
   * One pass of the worker loop. It reads synchronizer once into workingSynchronizer, so a reload
   * during the pass does not switch the instance this job uses. The listener sees beforeFetchJob,
   * afterFetchJob (also with a null job) and beforeSynchronize, in that order. Any failure only
   * increments failSynchronizedCount. An instance that reload replaced is stopped here after the
   * job, since reload leaves a busy one running.
   */
  void doSynchronize() {
    // Example: with a failed-count threshold of 3, the third failed job makes isRunning false.
    // Each later pass then unloads the buffer and returns, until a reload resets the count or the
    // provider's threshold changes.
    if (!isRunning()) {
      unloadJobs("同步器的状态为暂停");
      return;
    }
    this.workingSynchronizer = getSynchronizer();
    if (this.workingSynchronizer == null) {
      unloadJobs("未配置同步器");
      return;
    }
    
    this.listener.beforeFetchJob(this);
    SynchronizedJob theJob = fetchJob();
    this.listener.afterFetchJob(theJob, this);
    if (theJob == null) {
      // A pass without a job still releases a synchronizer that reload replaced meanwhile.
      if (this.workingSynchronizer != this.synchronizer) {
        stopSynchronizer(this.workingSynchronizer);
      }
      this.workingSynchronizer = null;
      return;
    }
    this.synchronizedCount += 1;
    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder("CoApp(").append(this.coAppName).append(") before synchronize(job):").append(theJob.getId()).append(",synchronizer:").append(this.workingSynchronizer.getClass().getName()).toString());
    }
    this.listener.beforeSynchronize(theJob, this, this.workingSynchronizer);
    this.currentJob = theJob;
    
    try
    {
      synchronize(this.workingSynchronizer, theJob);
      this.successSynchronizedCount += 1;
    } catch (Throwable ex) {
      this.failSynchronizedCount += 1;
      LOG.error(new StringBuilder("run error while synchronize job[").append(theJob).append("]").toString(), ex);
    }
    if (this.workingSynchronizer != this.synchronizer) {
      stopSynchronizer(this.workingSynchronizer);
    }
    this.workingSynchronizer = null;
    this.currentJob = null;
  }

  public ISynchronizer getSynchronizer()
  {
    return this.synchronizer;
  }

  /**
   * Each of the three conditions is read fresh on every call, so provider state and threshold
   * changes take effect on the next check.
   */
  public boolean isRunning()
  {
    if ((this.provider.isRunning()) && (this.synchronizer != null) && (this.failSynchronizedCount < this.provider.getFailedCountThreshold()))
    {
      return true;
    }

    return false;
  }
  
  /**
   * Creates and starts the synchronizer, then the optional result receiver, then the worker
   * thread. The worker starts even if the synchronizer failed; its passes then only unload jobs
   * while isRunning is false.
   */
  public void start(String synchronizerName, String configurations, ObjectSynchronizer objectSynchronizer)
  {
    this.synchronizer = startSynchronizer(synchronizerName, configurations);
    startSyncResultReceiver(synchronizerName, configurations, objectSynchronizer);
    LOG.info(new StringBuilder("CoApp(").append(this.coAppName)
        .append(")'s synchronizer(").append(this.synchronizer)
        .append(") is started,this:").append(this).append(",running:")
        .append(isRunning()).append(",synchronizerName:")
        .append(synchronizerName).append(",configurations:")
        .append(configurations).toString());

    startWorker();
  }
  
  /**
   * Only the JMS synchronizer class name, compared case-sensitively, together with a non-null
   * objectSynchronizer manages a receiver, so the two-argument start and reload never touch it. A
   * receiver is started when results are requested and none exists, and stopped when results are
   * no longer requested.
   */
  private void startSyncResultReceiver(String synchronizerName, String configurations, ObjectSynchronizer objectSynchronizer) {
	  if (LOG.isDebugEnabled()) {
	      LOG.debug(new StringBuilder("start sync result receiver by synchronizerName[").append(synchronizerName)
	          .append("], configurations[").append(configurations).append("], objectSynchronizer[").append(objectSynchronizer).append("]").toString());
	    }
	  if (("com.calbedor.idm.model.sync.synchronizer.JMSSynchronizer".equals(synchronizerName)) && (objectSynchronizer != null)) {
	      if (LOG.isDebugEnabled()) {
	        LOG.debug(new StringBuilder("get objectSynchronizer.isReturnResult[").append(objectSynchronizer.isReturnResult())
	            .append("], syncResultReceiver[").append(this.syncResultReceiver).append("]").toString());
	      }
	      if ((objectSynchronizer.isReturnResult()) && (this.syncResultReceiver == null)) {
	        String syncResultReceiverName =
	            "com.calbedor.idm.model.sync.resultreceiver.JMSResultReceiver";
	        this.syncResultReceiver = startSyncResultReceiver(syncResultReceiverName, configurations);
	      }
	      if ((!objectSynchronizer.isReturnResult()) && (this.syncResultReceiver != null))
	        stopSyncResultReceiver(this.syncResultReceiver);
	    }
	}
  
  public void start(String synchronizerName, String configurations)
  {
	  start(synchronizerName, configurations, null);
  }
  
  /**
   * At most one worker exists at a time. Because stopWorker drops the reference, resume after
   * pause creates a fresh thread; a finished Thread cannot be restarted.
   */
  private void startWorker()
  {
    if (this.worker == null) {
      this.worker = new SynchronizerWrapper.Worker();
      this.worker.setName(this.threadName);
      this.worker.start();
      LOG.info(new StringBuilder("CoApp(").append(this.coAppName).append(")'s worker(").append(this.worker).append(") is started,this:").append(this).toString());
    }
  }
  
  /**
   * The worker is stopped and joined first, so no pass is running when the synchronizers and the
   * receiver are stopped.
   */
  public void stop()
  {
    stopWorker();
    LOG.info(new StringBuilder("CoApp(").append(this.coAppName).append(")'s worker is stopped,this:").append(this).toString());
    if (this.synchronizer != null) {
      stopSynchronizer(this.synchronizer);
    }
    if (this.syncResultReceiver != null)
      stopSyncResultReceiver(this.syncResultReceiver);
    if (this.workingSynchronizer != null)
      stopSynchronizer(this.workingSynchronizer);
  }
  
  /**
   * shutdown blocks until the current pass and its 100 ms sleep finish, so a long synchronizer
   * call delays pause and stop.
   */
  private void stopWorker()
  {
    if (this.worker != null) {
      this.worker.shutdown();
      LOG.info(new StringBuilder("CoApp(").append(this.coAppName).append(")'s worker(").append(this.worker).append(") is shutdowned,this:").append(this).toString());
      this.worker = null;
    }
  }
  
  /**
   * Any change in the class name or the configuration string, compared exactly, counts as a
   * change. Example: the same name with "a=1" changed to "a=2" returns true, resets the failure
   * count and builds a new instance. The result-receiver check runs whether or not anything
   * changed.
   */
  public synchronized boolean reload(String synchronizerName, String configurations, ObjectSynchronizer objectSynchronizer)
  {
    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder("CoApp (").append(this.coAppName).append(")'s currentSynchronizerName:").append(this.currentSynchronizerName).append(",newSynchronizerName:").append(synchronizerName).append(",currentConfigurations:").append(this.currentConfigurations).append(",newConfigurations:").append(configurations).toString());
    }
    
    boolean synchronizerChanged = !this.currentSynchronizerName.equals(synchronizerName);
    synchronizerChanged |= !this.currentConfigurations.equals(configurations);
    if (synchronizerChanged) {
      this.failSynchronizedCount = 0;
      // The old synchronizer is stopped here unless a job is running on it; doSynchronize stops
      // it then.
      if ((this.synchronizer != null) && (this.synchronizer != this.workingSynchronizer)) {
        stopSynchronizer(this.synchronizer);
      }
      this.synchronizer = startSynchronizer(synchronizerName, configurations);
      this.listener.onSynchronizerChanged(this, this.synchronizer);
      LOG.info(new StringBuilder("CoApp(").append(this.coAppName)
          .append(") is changed by synchronizerName[").append(synchronizerName)
          .append("], configurations[").append(configurations).append("], objectSynchronizer[")
          .append(objectSynchronizer).append("], synchronizer:")
          .append(this.synchronizer).append(",this:").append(this).toString());
    } else {
      LOG.info(new StringBuilder("CoApp(").append(this.coAppName)
          .append(") don't need change synchronizer by synchronizerName[")
          .append(synchronizerName).append("], configurations[")
          .append(configurations).append("], objectSynchronizer[")
          .append(objectSynchronizer).append("],this:")
          .append(this).toString());
    }
    
    startSyncResultReceiver(synchronizerName, configurations, objectSynchronizer);
    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder("CoApp (").append(this.coAppName).append(")'s newSynchronizer:").append(this.synchronizer).append(",needChangedSynchronizer:").append(synchronizerChanged).append(" by synchronizerName[").append(synchronizerName).append("], configurations[").append(configurations).append("]").append(", objectSynchronizer[").append(objectSynchronizer).append("]").toString());
    }
    
    return synchronizerChanged;
  }
  
  public synchronized boolean reload(String synchronizerName, String configurations)
  {
	  return reload(synchronizerName, configurations, null);
  }
  
  /**
   * Thread that repeats doSynchronize with a 100 ms pause. Errors from a pass are logged and the
   * loop continues.
   */
  class Worker extends Thread
  {
    /**
     * Cleared by shutdown; the loop checks it once per pass.
     */
    private boolean running = true;
    
    Worker() {
    }
    
    public void run() {
      while (this.running) {
        try {
          SynchronizerWrapper.this.doSynchronize();
        } catch (Throwable e) {
          SynchronizerWrapper.LOG.error("run error while do synchronize job", e);
        }
        try {
          Thread.sleep(100L);
        } catch (InterruptedException e) {
          SynchronizerWrapper.LOG.error(e.getMessage(), e);
        }
      }
    }
    
    /**
     * Ends the loop after the current pass and waits for the thread to finish.
     */
    public void shutdown() {
      this.running = false;
      try {
        join();
      } catch (InterruptedException e) {
        SynchronizerWrapper.LOG.error(e.getMessage());
      }
      interrupt();
    }
  }
  
  /**
   * Returns the live buffer itself. Changes made through it bypass the buffer's lock unless the
   * caller also synchronizes on the list.
   */
  public List getJobs()
  {
    return this.jobs;
  }
  
  public ISynchronizer getWorkingSynchronizer() {
    return this.workingSynchronizer;
  }
  
  public String getThreadName() {
    return this.threadName;
  }
  
  public ISynchronizerWrapperListener getListener() {
    return this.listener;
  }
  
  public String getCurrentSynchronizerName() {
    return this.currentSynchronizerName;
  }
  
  public String getCurrentConfigurations() {
    return this.currentConfigurations;
  }
  
  public SynchronizedJob getCurrentJob() {
    return this.currentJob;
  }
  
  /**
   * Stops only the worker thread. The synchronizer, the receiver and the buffered jobs stay, and
   * resume starts a new thread.
   */
  public void pause() {
    stopWorker();
    LOG.info(new StringBuilder("SynchronizerWrapper:").append(this).append(" paused.").toString());
  }
  
  public void resume() {
    startWorker();
    LOG.info(new StringBuilder("SynchronizerWrapper:").append(this).append(" resumed.").toString());
  }
  
  public String getCoAppName() {
    return this.coAppName;
  }
  
  /**
   * Writes each field, plus the provider's thresholds and the running state, to the log at info
   * level, one line each.
   */
  public void dump(OutputStream os) {
    LOG.info(new StringBuilder("coAppName:").append(this.coAppName).toString());
    LOG.info(new StringBuilder("currentConfigurations:").append(this.currentConfigurations).toString());
    LOG.info(new StringBuilder("loadThreshold:").append(this.provider.getLoadThreshold()).toString());
    LOG.info(new StringBuilder("currentJob:").append(this.currentJob).toString());
    LOG.info(new StringBuilder("currentSynchronizerName:").append(this.currentSynchronizerName).toString());
    LOG.info(new StringBuilder("failSynchronizedCount:").append(this.failSynchronizedCount).toString());
    LOG.info(new StringBuilder("jobs:").append(this.jobs).toString());
    LOG.info(new StringBuilder("lastestSynchronized:").append(this.lastestSynchronized).toString());
    LOG.info(new StringBuilder("listener:").append(this.listener).toString());
    LOG.info(new StringBuilder("loadedCount:").append(this.loadedCount).toString());
    LOG.info(new StringBuilder("retriedThreshold:").append(this.provider.getRetriedThreshold()).toString());
    LOG.info(new StringBuilder("running:").append(isRunning()).toString());
    LOG.info(new StringBuilder("successSynchronizedCount:")
    		.append(this.successSynchronizedCount).toString());
    LOG.info(new StringBuilder("synchronizedCount:").append(this.synchronizedCount).toString());
    LOG.info(new StringBuilder("synchronizedTimeInMillis:").append(this.synchronizedTimeInMillis).toString());
    LOG.info(new StringBuilder("synchronizer:").append(this.synchronizer).toString());
    LOG.info(new StringBuilder("synchronizerCreated:").append(this.synchronizerCreated).toString());
    LOG.info(new StringBuilder("threadName:").append(this.threadName).toString());
    LOG.info(new StringBuilder("worker:").append(this.worker).toString());
    LOG.info(new StringBuilder("workingSynchronizer:").append(this.workingSynchronizer).toString());
  }
  
  /**
   * Builds a Hashtable of display strings. Hashtable rejects null values, so nullable fields
   * become "-" or pass through avoidNull or String.valueOf. Job ids are joined with a trailing
   * comma, for example "12,15,".
   */
  public Object getStatusDetail() {
    Map statusDetail = new Hashtable();
    statusDetail.put("coAppName", this.coAppName);
    statusDetail.put("currentConfigurations", StringHelper.avoidNull(this.currentConfigurations));
    statusDetail.put("loadThreshold", String.valueOf(this.provider.getLoadThreshold()));
    statusDetail.put("currentNode,workingNode", new StringBuilder(String.valueOf(this.currentNode)).append(",").append(this.workingNode).toString());
    statusDetail.put("currentJob", this.currentJob == null ? "-" : this.currentJob.toString());
    statusDetail.put("currentSynchronizerName", StringHelper.avoidNull(this.currentSynchronizerName));
    statusDetail.put("failSynchronizedCount", String.valueOf(this.failSynchronizedCount));
    StringBuffer jobIds = new StringBuffer();
    for (int i = 0; i < this.jobs.size(); i++) {
      jobIds.append(((SynchronizedJob)this.jobs.get(i)).getId()).append(",");
    }
    statusDetail.put("jobs", jobIds.toString());
    statusDetail.put("lastestSynchronized", String.valueOf(this.lastestSynchronized));
    statusDetail.put("listener", this.listener == null ? "-" : this.listener.toString());
    statusDetail.put("loadedCount", String.valueOf(this.loadedCount));
    statusDetail.put("retriedThreshold", String.valueOf(this.provider.getRetriedThreshold()));
    statusDetail.put("running", String.valueOf(isRunning()));
    statusDetail.put("successSynchronizedCount", String.valueOf(this.successSynchronizedCount));
    statusDetail.put("synchronizedCount", String.valueOf(this.synchronizedCount));
    statusDetail.put("synchronizedTimeInMillis", String.valueOf(this.synchronizedTimeInMillis));
    statusDetail.put("synchronizer", this.synchronizer == null ? "-" : this.synchronizer.toString());
    statusDetail.put("synchronizerCreated", String.valueOf(this.synchronizerCreated));
    statusDetail.put("threadName", this.threadName);
    statusDetail.put("worker", this.worker == null ? "-" : this.worker.toString());
    statusDetail.put("workingSynchronizer", this.workingSynchronizer == null ? "-" : this.workingSynchronizer.toString());
    return statusDetail;
  }

  /**
   * Passed to the result receiver's start and put into connection info under "IDSContext" on every
   * getJobConnections call, so it is set before start.
   */
  private IDSContext idsCtx;
  /**
   * Only stored and reported, next to currentNode, in getStatusDetail.
   */
  void setWorkingNode(String workingNode)
  {
    this.workingNode = workingNode;
  }

  void setIDSContext(IDSContext idsCtx) {
    this.idsCtx = idsCtx;
  }

  String getWorkingNode() {
    return this.workingNode;
  }
  
  /**
   * Checks the same three conditions as isRunning, in the same order, and returns the message for
   * the first one that fails.
   */
  public String getSimpleStatus() {
    if (!this.provider.isRunning()) {
      return "已被手工停止";
    }
    if (this.synchronizer == null) {
      return new StringBuilder("没有设置同步方式, 当前同步器:").append(this.currentSynchronizerName).append(".").toString();
    }
    if (this.failSynchronizedCount >= this.provider.getFailedCountThreshold()) {
      return new StringBuilder("同步失败次数超过最大值,已停止, 同步失败最大次数:").append(this.provider.getFailedCountThreshold()).append(".").toString();
    }
    return "状态正常";
  }
}
