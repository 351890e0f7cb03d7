/*
 * Routes synchronization work to per-type synchronizer managers kept in two static tables: one
 * keyed by job class name, the other by source class name. start wires the class together. It
 * registers and starts the group and user managers, and subscribes this object as application
 * listener, cluster listener and config-message receiver. It then registers the object as a
 * platform MBean, starts the JMS result receiver and registers two notification events. Pausing or
 * resuming persists "sync.status" and broadcasts a config message, and handleMessage on receipt
 * reloads every manager's configuration. Because the tables are static, every instance in the JVM
 * shares the same managers.
 */
package com.calbedor.idm.model.sync.impl;

import com.calbedor.idm.GlobalConfigMgr;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.ha.IClusterListener;
import com.calbedor.idm.ha.IMessageReceiver;
import com.calbedor.idm.ha.ISSOCluster;
import com.calbedor.idm.ha.message.ClusterMessage;
import com.calbedor.idm.ha.message.SynchronizationConfigMessage;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.coapp.ICoAppManagerListener;
import com.calbedor.idm.model.listener.ListenerController;
import com.calbedor.idm.model.logging.LogManager;
import com.calbedor.idm.model.receiver.ReceiverController;
import com.calbedor.idm.model.sync.IObjectSynchronizerManager;
import com.calbedor.idm.model.sync.ISynchronizeServer;
import com.calbedor.idm.model.sync.ISynchronizer;
import com.calbedor.idm.model.sync.SynchronizerException;
import com.calbedor.idm.model.sync.impl.group.GroupSynchronizerManager;
import com.calbedor.idm.model.sync.impl.user.UserSynchronizerManager;
import com.calbedor.idm.model.sync.resultreceiver.IDSSyncMessageReceiver;

import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.jgroups.Address;

public class BaseSynchronizeServer implements ISynchronizeServer, ICoAppManagerListener, IClusterListener,
        IMessageReceiver, BaseSynchronizeServerMBean {
	/**
	 * Flag exposed only through the accessor pair below; nothing else in this class reads it.
	 */
	private boolean synchronizedMode = false;
    /**
     * Config key for the retry threshold; getRetriedThreshold falls back to 10 when it is absent.
     */
    private static final String CONFIG_SYNC_RETRIED_THRESHOLD = "sync.retriedThreshold";
    
    protected IDSContext idsCtx;
    /**
     * Maps job class name to manager. It is static, so registrations are shared by all instances;
     * Hashtable makes each single get or put synchronized.
     */
    private static Map synchronizerManagers = new Hashtable();
    /**
     * Maps source class name to the same manager objects; register and unregister update both
     * tables together.
     */
    private static Map sourceSynchronizerManagers = new Hashtable();
    /**
     * 1200000 ms is 20 minutes; nothing in this class changes it after construction.
     */
    private int threadSleepDuration = 1200000;
    protected GlobalConfigMgr configMgr = null;
    private LogManager logManager;
    /**
     * Set from the node key in start and used in log titles and in the unlocker thread name built
     * from it.
     */
    private String lockerName;
    private String lockerThreadName;
    String connectionUrl = "";
    String connectionFactory = "";
    private static final Logger LOG = Logger.getLogger(BaseSynchronizeServer.class);

    /**
     * 传递作业进行同步
     */
    public void synchronize(SynchronizedJob job, CoApp coApp) throws SynchronizerException {
        // Lookup uses the exact runtime class name of the job, so a job whose class merely extends
        // a registered job class finds no manager.
        IObjectSynchronizerManager objectSynchronizerManager = getSynchronizerManager(job.getClass());
        // With no manager the job is dropped without an exception; getSynchronizerManager has
        // already logged an error.
        if (objectSynchronizerManager != null) {
            objectSynchronizerManager.synchronize(job);
        }
    }

    /**
     * 配置文件改变，重新配置同步信息
     * 
     * 
     */
    public synchronized void reconfigurate() {
    	// Iterates a snapshot array, and the method is synchronized so two reconfigurations on
    	// this instance cannot interleave.
    	IObjectSynchronizerManager[] managers = getObjectSynchronizerManagers();
        for (int i = 0; i < managers.length; i++) {
            managers[i].reconfigure();
        }
    }

    /**
     * 创建同步器
     * 
     * @param synchronizerName
     *            String
     * @param configuration
     *            String
     * @return ISynchronizer
     * @throws SynchronizerException
     * 
     */
    private ISynchronizer createSynchronizer(String synchronizerName, String configuration) throws SynchronizerException {
        // The name "none" in any letter case, e.g. "NONE", is rejected with an exception instead
        // of producing an instance.
        if (!"none".equalsIgnoreCase(synchronizerName)) {
            ISynchronizer synchronizer = null;
            try {
                // Reflective creation needs the named class on the classpath, with an accessible
                // no-argument constructor, implementing ISynchronizer.
                synchronizer = (ISynchronizer) Class.forName(synchronizerName).newInstance();
            } catch (InstantiationException e) {
            	LOG.error(e.getMessage(), e);
                // Each reflective failure is logged and wrapped, so callers only have to handle
                // SynchronizerException.
                throw new SynchronizerException(e.getMessage(), e);
            } catch (IllegalAccessException e) {
            	LOG.error(e.getMessage(), e);
                throw new SynchronizerException(e.getMessage(), e);
            } catch (ClassNotFoundException e) {
            	LOG.error(e.getMessage(), e);
                throw new SynchronizerException(e.getMessage(), e);
            }
            return synchronizer;
        } else
            throw new SynchronizerException("synchronizerName == none");

    }

    public boolean validateConfiguration(String coAppName, Map connections) throws SynchronizerException {
        // The connection map must carry the synchronizer class name under the key "synchronizer";
        // a missing entry fails with code -130.
        String synchronizerName = (String) connections.get("synchronizer");
        if (synchronizerName == null) {
            throw new SynchronizerException(
                    -130,
                    "SynchronizerName is null!");
        }
        // A new synchronizer is built only so that its validate method can check the connection
        // map; it is not kept.
        ISynchronizer synchronizer = createSynchronizer(synchronizerName, null);
        if (synchronizer != null)
            return synchronizer.validate(connections);
        throw new SynchronizerException(
                -130,
                "Synchronizer is null(" + synchronizerName + ")!");

    }

    /**
     * 解锁配置处于锁状态的同步作业
     * 
     * @return int
     */
    int unlockJobs(int timeout) {
    	// Sums what each manager reports, passing timeout through unchanged; e.g. managers
    	// unlocking 3 and 2 jobs give 5.
    	IObjectSynchronizerManager[] managers = getObjectSynchronizerManagers();
        int count = 0;
        for (int i = 0; i < managers.length; i++) {
            int aCount = managers[i].unlockJobs(timeout);
            count += aCount;
        }
        return count;
    }

	public boolean isSynchronizedMode() {
		return synchronizedMode;
	}

	public void setSynchronizedMode(boolean synchronizedMode) {
		this.synchronizedMode = synchronizedMode;
	}

	public int getRetriedThreshold() {
		// Read from the config manager on every call, so changes made through setRetriedThreshold
		// are seen immediately.
		return this.configMgr.getConfigValueAsInt(
				CONFIG_SYNC_RETRIED_THRESHOLD, 10);
	}

	public void setRetriedThreshold(int retriedThreshold) {
		// The value is persisted as a string; a failed update is only logged, and the caller gets
		// no signal.
		try {
			this.configMgr.updateConfig(CONFIG_SYNC_RETRIED_THRESHOLD,
					String.valueOf(retriedThreshold));
		} catch (IdMException e) {
			LOG.error(e.getMessage(), e);
		}
	}
    
    private void sendConfigMessage(){
    	// The message is built empty here; receivers reload their configuration from shared
    	// settings, not from the message.
    	SynchronizationConfigMessage message = new SynchronizationConfigMessage();
    	idsCtx.sendClusterMessage(message);
        if (LOG.isDebugEnabled()) {
            LOG.debug("SynchronizeServer:" + idsCtx.getNodeKey() + " SychronizationConfigMessage sent.");
        }
    }

    public void pauseSynchronize() {
    	// Local managers are paused first, then the status is persisted, then peers are notified,
    	// so nodes that reload on receipt can read the new value.
    	pauseSynchronizerManagers();
        try {
            // A failed status write is logged and the broadcast still goes out.
            this.idsCtx.updateConfig("sync.status", String.valueOf(false));
        } catch (IdMException e) {
        	LOG.error(e.getMessage(), e);
        }
        sendConfigMessage();
        LOG.info("BaseSynchronizeServer paused successfully.");        
    }

    public void resumeSynchronize() {
    	// Mirrors pauseSynchronize with the status set to true.
    	resumeSynchronizerManagers();
        try {
            this.idsCtx.updateConfig("sync.status", String.valueOf(true));
        } catch (IdMException e) {
        	LOG.error(e.getMessage(), e);
        }
        sendConfigMessage();
        LOG.info("BaseSynchronizeServer resumed successfully.");
    }

    public void executeJob(int jobId) {

    }

    public int getThreadSleepDuration() {
        return threadSleepDuration;
    }
    
    public void start(IDSContext idsCtx) {
        // configMgr, logManager and lockerName are only assigned here, so methods that use them
        // need start to have run first.
        this.idsCtx = idsCtx;
        this.configMgr = this.idsCtx.getGlobalConfigMgr();
        
        logManager = this.idsCtx.getLogManager();
        lockerName = this.idsCtx.getNodeKey();
        lockerThreadName = "TRSIDS.SynchronizationServer.jobUnlocker-" + lockerName;

        // Managers must be registered before they are started; starting iterates whatever the
        // static tables hold.
        initSynchronizerManagers(this.idsCtx);
        startSynchronizerManagers();
        log(lockerName + "应用同步管理器启动成功", "");
        log(lockerName + "同步任务状态监控线程启动成功", lockerThreadName);
        // Registering for both listener types and the config message makes this object receive
        // application deletions and cluster config broadcasts.
        ListenerController.getInstance(ICoAppManagerListener.class).registerListener(this);
        log(this + "成功注册为应用事件响应者(ICoAppManagerListener)", "-", true);
        ListenerController.getInstance(IClusterListener.class).registerListener(this);
        log(this + "成功注册为集群事件响应者(IClusterListener)", "-", true);
        ReceiverController.getInstance(IMessageReceiver.class).registerReceiver(
                SynchronizationConfigMessage.class, this);
        log(this + "成功注册为同步配置事件消息接收者(IMessageReceiver)", "-", true);
        
        // A failed registration, including a duplicate name on a second start, is logged and
        // startup continues.
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
        	LOG.info("BaseSynchronizeServer MBean registering,ObjectName is [TRSIDS:name=synchronizationServer]");
			mbs.registerMBean(this, new ObjectName("TRSIDS:name=synchronizationServer"));
			LOG.info("BaseSynchronizeServer MBean registered,ObjectName is [TRSIDS:name=synchronizationServer]");
        } catch (InstanceAlreadyExistsException e) {
        	LOG.error(e.getMessage(), e);
        } catch (MBeanRegistrationException e) {
        	LOG.error(e.getMessage(), e);
        } catch (NotCompliantMBeanException e) {
        	LOG.error(e.getMessage(), e);
        } catch (MalformedObjectNameException e) {
        	LOG.error(e.getMessage(), e);
        } catch (NullPointerException e) {
			LOG.error(e.getMessage(), e);
		}

        long beginTime = System.currentTimeMillis();
        // The receiver start is timed only for the debug message below.
        reloadJMSConsumer(idsCtx);
		long endTime = System.currentTimeMillis();
	
        if(LOG.isDebugEnabled()) {
	        LOG.debug("succeed to reload jmsConsumer. cost time :" + (endTime - beginTime)
					+ " ms.");
	    }
	
		// Maps each placeholder name to its display label for the JMS result-failure notification
		// event.
		Map<String, String> jmsResultReceiveFailedResult = new HashMap<String, String>();
		jmsResultReceiveFailedResult.put("USER", "用户对象");
		jmsResultReceiveFailedResult.put("REASON", "失败原因");
		jmsResultReceiveFailedResult.put("COAPP", "应用对象");
		jmsResultReceiveFailedResult.put("COMMAND", "命令");
		jmsResultReceiveFailedResult.put("NOWTIME", "当前时间");
	
		this.idsCtx.getEventManager().registerEvent(
				"jmsResultReceiveFailedResult", "jms返回同步失败结果的通知事件",
				jmsResultReceiveFailedResult, true);

		// Placeholder labels for the JMS receive-failure event; it is registered with the opposite
		// boolean flag from the previous event.
		Map<String, String> jmsSyncReceiveFail = new HashMap<String, String>();
		jmsSyncReceiveFail.put("USERINFO", "用户信息");
		jmsSyncReceiveFail.put("REASON", "失败原因");
		jmsSyncReceiveFail.put("TARGETCOAPP", "来源标记");
		jmsSyncReceiveFail.put("OPERATION", "操作");
		jmsSyncReceiveFail.put("NOWTIME", "当前时间");
		
		this.idsCtx.getEventManager().registerEvent(
				"jmsSyncReceiveFail", "jms接收同步失败的通知事件",
                jmsSyncReceiveFail, false);
    }

    /**
     * Writes a SYSTEM log entry with result code 0; the three-argument overload further down uses
     * a different category byte.
     */
    void log(String title, String errorMessage) {
        this.logManager.log(title, "SYSTEM", (byte)4, "-", 0, errorMessage);
    }

    public void stop() {
        // This entry is written before the managers are stopped.
        log(lockerName + "同步任务监控线程关闭成功.", lockerThreadName);
        // Managers are stopped before the listeners and the receiver are unregistered.
        this.stopSynchronizerManagers();
        log(lockerName + "应用同步管理器关闭成功.", "");
        LOG.info("All SynchronizerManagers stopped successfully.");
        ListenerController.getInstance(ICoAppManagerListener.class).unregisterListener(this);
        log(this + "成功注销掉应用事件响应者(ICoAppManagerListener)", "-", true);
        ListenerController.getInstance(IClusterListener.class).unregisterListener(this);
        log(this + "成功注销掉集群事件响应者(IClusterListener)", "-", true);
        ReceiverController.getInstance(IMessageReceiver.class).unregisterReceiver(SynchronizationConfigMessage.class);
        log(this + "成功注销掉同步配置事件消息接收者(IMessageReceiver)", "-", true);
        LOG.info("BaseSynchronizeServer stopped successfully.");
    }

    public boolean isRunning() {
        // With no "sync.status" setting a node counts as running, because the default is true.
        return configMgr.getConfigValueAsBool("sync.status", true);
    }

    public void synchronize(String jobDN, String coAppName, String operation, Map properties, Class sourceClass)
            throws SynchronizerException {
    	// A manager must be registered for sourceClass, because the lookup result is used without
    	// a null check.
    	findSynchronizerManagerBySource(sourceClass).synchronize(jobDN, coAppName, operation, properties);
    }

    public boolean synchronizationConfigurated(Class sourceClass, CoApp coApp) {
        // Same precondition as above: both a manager for sourceClass and a non-null coApp are
        // required.
        return findSynchronizerManagerBySource(sourceClass).synchronizationConfigurated(coApp.getCoAppName());
    }

    public boolean synchronizationConfigurated(Class sourceClass, CoApp coApp, String action) {
        return findSynchronizerManagerBySource(sourceClass).actionConfigurated(coApp.getCoAppName(), action);
    }

    public Map getStatusDetail() {
        // Keyed by job class name, each value being that manager's own status detail.
        Map statusDetails = new Hashtable();
        IObjectSynchronizerManager[] managers = (IObjectSynchronizerManager[]) synchronizerManagers.values()
                .toArray(new IObjectSynchronizerManager[0]);
        for (int i = 0; i < managers.length; i++)
            statusDetails.put(managers[i].getJobClass().getName(), managers[i].getStatusDetail());
        return statusDetails;
    }

    public static void registerSynchronizerManager(IObjectSynchronizerManager objectSynchronizerManager) {
        // A second manager with the same job or source class name replaces the earlier entry in
        // that table.
        synchronizerManagers.put(objectSynchronizerManager.getJobClass().getName(), objectSynchronizerManager);
        sourceSynchronizerManagers.put(objectSynchronizerManager.getSourceClass().getName(), objectSynchronizerManager);
        LOG.info(objectSynchronizerManager + " registered by " + objectSynchronizerManager.getJobClass().getName());
    }

    public static IObjectSynchronizerManager getSynchronizerManager(Class jobClass) {
    	// Exact name match; a missing entry returns null after logging an error.
    	IObjectSynchronizerManager objectSynchronizerManager = (IObjectSynchronizerManager) synchronizerManagers.get(jobClass
                .getName());
        if (objectSynchronizerManager == null) {
        	LOG.error("Can't get objectSynchronizerManager by " + jobClass);
        }
        return objectSynchronizerManager;
    }

    public static IObjectSynchronizerManager findSynchronizerManagerBySynchronizer(Class synchronizerClass) {
    	IObjectSynchronizerManager[] managers = getObjectSynchronizerManagers();

        // Linear scan that compares synchronizer class names ignoring case; the first match wins.
        for (int i = 0; i < managers.length; i++)
            if (managers[i].getObjectSynchronizerClass().getName().equalsIgnoreCase(synchronizerClass.getName()))
                return managers[i];

        if (LOG.isDebugEnabled()) {
            LOG.debug("Not found " + synchronizerClass.getName() + " objectSynchronizerManager!");
        }
        return null;
    }

    public static IObjectSynchronizerManager findSynchronizerManagerBySource(Class sourceClass) {
        // Returns null when no manager is registered for this source class, and logs nothing.
        return (IObjectSynchronizerManager) sourceSynchronizerManagers.get(sourceClass.getName());
    }

    public static void unregisterSynchronizerManager(IObjectSynchronizerManager objectSynchronizerManager) {
        // Entries are removed by key, so whatever manager is currently stored under these class
        // names is removed.
        synchronizerManagers.remove(objectSynchronizerManager.getJobClass().getName());
        sourceSynchronizerManagers.remove(objectSynchronizerManager.getSourceClass().getName());
        LOG
                .info(objectSynchronizerManager + " unregistered by " + objectSynchronizerManager.getJobClass().getName());
    }

    public static IObjectSynchronizerManager[] getObjectSynchronizerManagers() {
        // Copying the values into an array lets callers loop without holding the table while
        // registrations change.
        IObjectSynchronizerManager[] managers = (IObjectSynchronizerManager[]) synchronizerManagers.values().toArray(
                new IObjectSynchronizerManager[0]);
        return managers;
    }

    static void stopSynchronizerManagers() {
    	IObjectSynchronizerManager[] managers = getObjectSynchronizerManagers();
        for (int i = 0; i < managers.length; i++) {
            managers[i].stop();
            if (LOG.isDebugEnabled()) {
                LOG.debug("ObjectSynchronizerManagers[" + i + "] (" + managers[i] + ") stopped");
            }
        }
    }

    static void startSynchronizerManagers() {
    	IObjectSynchronizerManager[] managers = getObjectSynchronizerManagers();
        for (int i = 0; i < managers.length; i++) {
            managers[i].start();
            if (LOG.isDebugEnabled()) {
                LOG.debug("ObjectSynchronizerManagers[" + i + "] (" + managers[i] + ") started");
            }
        }
    }

    static void initSynchronizerManagers(IDSContext idsCtx) {
        // Hashtable iteration order is unspecified, so registering group before user does not make
        // later start or stop calls follow that order.
        BaseSynchronizeServer.registerSynchronizerManager(new GroupSynchronizerManager(idsCtx));
        LOG.info("GroupSynchronizerManager initialized.");
        BaseSynchronizeServer.registerSynchronizerManager(new UserSynchronizerManager(idsCtx));
        LOG.info("UserSynchronizerManager initialized.");
    }

    static void resumeSynchronizerManagers() {
    	IObjectSynchronizerManager[] managers = getObjectSynchronizerManagers();
        for (int i = 0; i < managers.length; i++) {
            // Unlike start and stop, each resume and pause is logged at info level.
            managers[i].resume();
            LOG.info("ObjectSynchronizerManagers[" + i + "] (" + managers[i] + ") resumed");
        }
    }

    static void pauseSynchronizerManagers() {
    	IObjectSynchronizerManager[] managers = getObjectSynchronizerManagers();
        for (int i = 0; i < managers.length; i++) {
            managers[i].pause();
            LOG.info("ObjectSynchronizerManagers[" + i + "] (" + managers[i] + ") paused");
        }
    }
    
    public void dump(OutputStream os) {
        IObjectSynchronizerManager[] managers = getObjectSynchronizerManagers();
        for (int i = 0; i < managers.length; i++) {
        	// The header goes to the logger, not to os; only the managers write to the stream.
        	LOG.info("\t\t==>>" + managers[i] + "==:");
        	managers[i].dump(os);
        }
    }
    
    public void appAdded(CoApp coApp) {

	}

	/**
	 * Each manager's delete is tried separately, so one failure is logged and the remaining
	 * managers are still processed.
	 */
	public void appDeleted(CoApp coApp) {
		IObjectSynchronizerManager[] managers = getObjectSynchronizerManagers();
		for (int i = 0; i < managers.length; i++) {
			try {
				managers[i].delete(coApp.getCoAppName());
	            LOG.info("CoApp " + "(" + coApp.getCoAppName() + ")'s synchronizer deleted.");
			} catch (IdMException e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}

	public void appReloaded() {

	}

	public void appUpdated(CoApp coApp) {

	}

	public String getListenerName() {
		return "Synchroinzation";
	}

	/**
	 * Accepts every event name.
	 */
	public boolean isSupported(String eventName) {
		return true;
	}

	public void onMemberJoined(Address localAddress, Address address) {
		
	}

	public void onMemberLeft(Address localAddress, Address address) {
		
	}

	public void onMessageReceived(ClusterMessage message) {
		
	}

	public void onMonitor(ISSOCluster ssoCluster) {
		
	}
	
	public boolean canAccept(ClusterMessage message) {
		// Accepts every cluster message; type filtering happens in handleMessage.
		return true;
	}

	public void handleMessage(ClusterMessage message) {
		if (message instanceof SynchronizationConfigMessage) {
			SynchronizationConfigMessage received = (SynchronizationConfigMessage)message;
			IObjectSynchronizerManager[] managers = getObjectSynchronizerManagers();
			for (int i = 0; i < managers.length; i++)
				managers[i].loadConfigurations();
            if (LOG.isDebugEnabled()) {
                // The log entry is written only when debug logging is on, and it reports the
                // current running status.
                log("来自于节点(" + received.getRemoteAddress() + ")的同步配置消息处理完成。"+isRunning(), "-", true);
            }
		} else {
			LOG.error("Message(" + message + ") is not Synchronization*Message.");
		}
	}

    void log(String title, String errorMessage, boolean success) {
        // SYSTEM log entry whose result code is 0 on success and -1 otherwise.
        logManager.log(title, "SYSTEM", (byte)8, "-", success ? 0 : -1, errorMessage);
    }

	public String getSynchronizerSimpleStatus(Class objectClass, String coAppName) {
		IObjectSynchronizerManager synchronizerManager = findSynchronizerManagerBySource(objectClass);
		// An unknown source class yields the literal text instead of an exception.
		if (synchronizerManager == null) {
			return "Unknown status.";
		}
		return synchronizerManager.getSynchronizerSimpleStatus(coAppName);
	}
	
	public boolean synchronizationConfigurated(Class objectClass, String coAppName, String operation){
		IObjectSynchronizerManager synchronizerManager = findSynchronizerManagerBySource(objectClass);
		// Unlike the CoApp overloads, this variant tolerates a missing manager and returns false,
		// dumping the source table at debug level.
		if(synchronizerManager == null){
			if(LOG.isDebugEnabled()){
				LOG.debug("objectClass:"+objectClass+",coAppName:"+coAppName+",operation:"+operation+" no synchronizerManager found.");
				debugSourceSynchronizerManagers();
			}
			return false;
		}
		return synchronizerManager.actionConfigurated(coAppName, operation);
	}

	static void debugSourceSynchronizerManagers() {
		// Logs each source class name with its manager.
		Iterator i = sourceSynchronizerManagers.keySet().iterator();
		while(i.hasNext()){
			String sourceClassName = (String)i.next();
			LOG.debug("SourceClassName:"+sourceClassName+",synchronizerManager:"+((IObjectSynchronizerManager)sourceSynchronizerManagers.get(sourceClassName)).toString());
		}
	}
	
	public void reloadJMSConsumer(IDSContext idsCtx){
		// Each call builds and starts a new receiver; the second start argument is null.
		IDSSyncMessageReceiver idsSyncMessageReceiver = new IDSSyncMessageReceiver();
		idsSyncMessageReceiver.start(idsCtx, null);
	}
}
