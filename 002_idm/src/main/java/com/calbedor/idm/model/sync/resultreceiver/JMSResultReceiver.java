/*
 * Polls a JMS queue on a background thread for the results that target applications send back
 * after synchronization commands, and records each result against its stored synchronization job.
 * start stores the context and connection settings, builds a job manager, then launches one
 * receiver thread. Each pass of that thread opens a fresh JNDI context and queue connection, waits
 * for a single message, releases everything and sleeps. A text message is read as JSON: its
 * SynchronizeID selects the job, which is marked success or sendedfail, written to the operation
 * log, then deleted or updated, and a failure also fires an event addressed to the application's
 * administrators. stop sets a shared volatile flag and interrupts the thread to end the loop.
 */
package com.calbedor.idm.model.sync.resultreceiver;

import com.calbedor.dev4.jdk16.utils.JSONUtil;
import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserSynchronizedJob;
import com.calbedor.idm.event.EventContext;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.sync.ConnectionInfo;
import com.calbedor.idm.model.sync.ISyncResultReceiver;
import com.calbedor.idm.model.sync.ISynchronizedJobManager;
import com.calbedor.idm.model.sync.impl.SynchronizedJobManager;
import com.calbedor.idm.util.JMSConsumerProvider;
import com.calbedor.idm.util.JMSUtil;
import com.calbedor.idm.util.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.naming.Context;

import org.apache.log4j.Logger;

public class JMSResultReceiver implements ISyncResultReceiver {
	private IDSContext idsCtx;

	private ISynchronizedJobManager jobManager;
	private ConnectionInfo connection;

	private JMSConsumerProvider jmsConsumerProvider;

	/**
	 * Volatile so that the flag written by stop on the caller's thread is seen by the receiver
	 * thread's check at the top of each loop pass.
	 */
	private volatile boolean threadDone = false;

	private JMSReceiverThread jmsReceiverThread;

	private static final Logger logger = Logger.getLogger(JMSResultReceiver.class);

	@Override
	public void start(IDSContext idsCtx, ConnectionInfo connInfo) {
		this.idsCtx = idsCtx;
		this.jmsConsumerProvider = new JMSConsumerProvider();
		connection = connInfo;		
		// The manager is bound to UserSynchronizedJob and User records, so only user
		// synchronization jobs can be looked up, updated or deleted here.
		this.jobManager = new SynchronizedJobManager("first", idsCtx.getDbAccessor(), UserSynchronizedJob.class,
				User.class);
		// Must come after the field assignments above, because the receiver thread reads idsCtx,
		// connection and jobManager as soon as it runs.
		startJMSReciverThread();
	}

	public void startJMSReciverThread() {
		// Guards against a second receiver thread if this is called again on the same instance
		// while the field is still set.
		if (jmsReceiverThread == null) {
			jmsReceiverThread = new JMSReceiverThread();
			jmsReceiverThread.setName(new StringBuilder("TRSIDS.JMSReceiverThread-").append(this.hashCode()).toString());
			jmsReceiverThread.start();
			logger.info("JMSReceiverThread started successfully.");
		}
	}

	/**
	 * Runs one receive cycle. Context, connection, session and receiver are created for this
	 * single message and closed in the finally block, so no JMS resources are held while the
	 * thread sleeps between cycles.
	 */
	private void resultReceiverConsumerWithAsync(ConnectionInfo connections) throws JMSException {
		String factoryName = (String) connections.get("jmsFactory");
		String jmsResultName = connections.getConfiguration("jmsResultName");
		String jmsUrl = connections.getConfiguration("jmsUrl");
		String className = connections.getConfiguration("jmsClassName");

		Context ctx = null;
		QueueConnection queueConnection = null;
		QueueSession queueSession = null;
		QueueReceiver queueReceiver = null;
		long createConnectTime = System.currentTimeMillis();
		try {
			// 生成连接				
			ctx = JMSUtil.getJNDIContext(className, jmsUrl);	
			queueConnection = JMSUtil.getJNDIQueueConnection(ctx, factoryName);
			queueConnection.start();
			// 会话
			queueSession = JMSUtil.getJNDIQueueSession(queueConnection);
			queueReceiver = JMSUtil.getJNDIQueueReceiver(ctx, queueConnection, queueSession, jmsResultName);

			// Blocks for at most 20000 ms. Under the JMS API a timeout returns null, which
			// handleMessage logs as a warning and then ignores.
			Message message = queueReceiver.receive(20000);
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder().append("receive original message [").append(message)
						.append("] from JMS by connection[").append(connection).append("], session[")
						.append(queueSession).append("], queueReceiver[").append(queueReceiver).append("].")
						.toString());
			}
			this.handleMessage(message);
		} catch (IdMException e) {
			logger.error("get receive message error", e);
		} finally {
			// Releases receiver, session and connection before the JNDI context they were looked
			// up from. Variables left null by an early failure are passed as they are.
			JMSUtil.releaseConnection(queueConnection, queueSession, queueReceiver);
			JMSUtil.realseCtx(ctx);		
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder().append("close connection[").append(connection)
						.append("] by used time[").append(System.currentTimeMillis() - createConnectTime)
						.append("], session[").append(queueSession).append("], queueReceiver[").append(queueReceiver)
						.append("]").toString());
			}
		}
	}

	/**
	 * Converts the JMS message to text and hands it to the String overload. It catches Throwable,
	 * so one bad message cannot end the receiver thread.
	 */
	private void handleMessage(Message message) {
		if (message == null) {
			logger.warn("get message is null!");
			return;
		}
		String msg = "";
		try {
			// A message that is not a TextMessage fails this cast. The error is logged and msg
			// stays empty, so the String overload returns at its empty check without touching any
			// job.
			msg = ((TextMessage) message).getText();
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder().append("receive message [").append(msg).append("] as text from JMS.")
						.toString());
			}
		} catch (Throwable t) {
			logger.error(new StringBuilder().append("failed to get message by jms, message [").append(message)
					.append("]").toString(), t);
		}
		long beginTime = System.currentTimeMillis();
		try {
			// 处理json类型的数据				
			this.handleMessage(msg);
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder().append("succeed to handle this request msg[").append(msg)
						.append("] cost time [").append(System.currentTimeMillis() - beginTime).append("]").toString());
			}
		} catch (Throwable t) {
			logger.error(new StringBuilder().append("failed to handle message by jms, message [").append(message)
					.append("]").toString(), t);
		}	
	}

	@Override
	public void stop() {
		this.jmsConsumerProvider.stop();
		this.jmsConsumerProvider = null;
		stopJMSReceiverThread();
	}

	public void stopJMSReceiverThread() {
		// The flag is set before the interrupt, so when the interrupt cuts the sleep short the
		// loop sees the flag on its next check and returns.
		this.threadDone = true;
		if (this.jmsReceiverThread != null) {
			this.jmsReceiverThread.interrupt();
		}
	}

	class JMSReceiverThread extends Thread {
		@Override
		public void run() {
			// Runs until threadDone is set. Every error inside a pass is logged and the loop
			// continues.
			while (true) {
				if (JMSResultReceiver.this.threadDone) {
					return;
				}
				// Read on every pass, so a configuration change takes effect from the next cycle.
				int resultReceiverInterval = JMSResultReceiver.this.idsCtx.getGlobalConfigMgr().getConfigValueAsInt("sys.jms.result.receiver.interval", 30);
				try {
					try {
						resultReceiverConsumerWithAsync(connection);
					} catch (JMSException e) {
						logger.error("receive jms message error,", e);
					}
					// The configured value is in tenths of a second: the default 30 gives 30 * 100
					// = 3000 ms. An interrupt here raises InterruptedException, which is caught
					// below.
					sleep(resultReceiverInterval * 100);
				} catch (Throwable t) {
					logger.error("JMSReceiverThread initialize error :", t);
				}
			}
		}
	}

	/**
	 * Maps one JSON result message onto its synchronization job. An empty message, a missing
	 * SynchronizeID or an unknown job ends the method without changes.
	 */
	private void handleMessage(String msg) throws IdMException {
		if (StringHelper.isEmpty(msg)) {
			logger.info("msg is empty, no more operation, return .");
			return;
		}

		// extract returns an empty string when the JSON cannot be read, so a malformed message
		// ends at the SynchronizeID check below.
		String objType = extract(msg, "ObjType");
		String synchronizeID = extract(msg, "SynchronizeID");
		String targetCoApp = extract(msg, "TargetCoApp");
		String result = extract(msg, "Result");
		String reason = extract(msg, "Reason");
		String timeStamp = extract(msg, "TimeStamp");
		String version = extract(msg, "Version");

		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder().append("get objType[").append(objType).append("],synchronizeID[")
					.append(synchronizeID).append("],TargetCoApp[").append(targetCoApp).append("],result[")
					.append(result).append("],reason[").append(reason).append("],timeStamp[").append(timeStamp)
					.append("],version[").append(version).append("].").toString());
		}
		if (StringHelper.isEmpty(synchronizeID)) {
			logger.warn(new StringBuilder().append("get synchronizeID is null,while objType[").append(objType)
					.append("],targetCoApp[").append(targetCoApp).append("],result[").append(result).append("],reason[")
					.append(reason).append("].").toString());
			return;
		}
		SynchronizedJob synchronizedJob = this.jobManager.get(StringHelper.parseInt(synchronizeID));
		if (synchronizedJob == null) {
			logger.error(new StringBuilder().append("get synchronizedJob is null,while synchronizeID[")
					.append(synchronizeID).append("].").toString());
			return;
		}
		synchronizedJob.setReason(reason);

		// Only the exact string TRUE counts as success. Values such as "true", an empty string or
		// any other text take the failure branch.
		if ("TRUE".equals(result)) {
			synchronizedJob.setStatus("success");
			log(synchronizedJob.getProperties(), synchronizedJob.getUserName(), "User",
					new StringBuilder().append("接收应用[").append(targetCoApp).append("]回传的执行同步(")
							.append(synchronizedJob.getOperationDesc(synchronizedJob.getOperation())).append(")命令成功的消息，")
							.toString(), 0, "");
		} else {
			synchronizedJob.setStatus("sendedfail");
			log(synchronizedJob.getProperties(), synchronizedJob.getUserName(), "User",
					new StringBuilder().append("接收应用[").append(targetCoApp).append("]回传的执行同步(")
							.append(synchronizedJob.getOperationDesc(synchronizedJob.getOperation()))
							.append(")命令失败的消息，").toString(), -1, reason);

			// initEvent returns null when the target application cannot be found, and then no
			// event is fired.
			EventContext event = initEvent(synchronizedJob);
			if (event != null) {
				this.idsCtx.getEventManager().fire(event);
			}
		}
		// With the default setting, where success jobs are not recorded, a TRUE result deletes the
		// job and a failure keeps it with status sendedfail through updateJob.
		if (isDelSendSucc(synchronizedJob)) {
			this.jobManager.deleteJob(StringHelper.parseInt(synchronizeID));
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder().append("get synchronize success result,so delete synchronizeID[")
						.append(synchronizeID).append("] of synchronizeJob.").toString());
			}
		} else {
			this.jobManager.updateJob(synchronizedJob);
			if (logger.isDebugEnabled())
				logger.debug(new StringBuilder().append("update synchronized while objType is [").append(objType)
						.append("],synchronizeID[").append(synchronizeID).append("],targetCoApp[").append(targetCoApp)
						.append("],result[").append(result).append("],reason[").append(reason)
						.append("] . Handle this request by objType.").toString());
		}
	}

	/**
	 * Builds the failure event for the job's application, or returns null if the application
	 * lookup fails or finds nothing. The user lookup is not checked, so USER may be null.
	 * Receivers are set only when the application has administrator names.
	 */
	private EventContext initEvent(SynchronizedJob job) {
		String coAppName = job.getCoAppName();
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder().append("get coAppName[").append(coAppName).append("] from job[")
					.append(job).append("] when init event").toString());
		}
		CoApp coApp = null;
		try {
			coApp = this.idsCtx.getServiceContext().getCoAppService().findCoAppByName(coAppName);
		} catch (IdMException e) {
			logger.error(new StringBuilder().append("findCoAppByName error, coAppName[").append(coAppName)
					.append("].").toString(), e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder().append("find coApp[").append(coApp).append("] by coAppName[")
					.append(coAppName).append("].").toString());
		}
		if (coApp == null) {
			return null;
		}
		EventContext event = idsCtx.getEventManager().createEventContext("jmsResultReceiveFailedResult", coApp);
		event.add("COAPP", coApp);
		event.add("REASON", job.getReason());
		event.add("COMMAND", job.getOperation());
		String userName = job.getUserName();
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder().append("get userName[").append(userName).append("] from job[").append(job)
					.append("] when init event").toString());
		}
		User user = null;
		try {
			user = this.idsCtx.getServiceContext().getUserService().findByName(userName, null);
		} catch (IdMException e) {
			logger.error(
					new StringBuilder().append("findByName error, userName[").append(userName).append("].").toString(),
					e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder().append("find user[").append(user).append("] by userName[")
					.append(userName).append("].").toString());
		}
		event.add("USER", user);		
		event.add("NOWTIME", new Date());

		CustomField coAppAdminCustomField = new CustomField();
		coAppAdminCustomField.setBasicAttribute(false);
		coAppAdminCustomField.setFieldName("IDSEXT_coAppAdmin");
		String coAppAdminNames = coApp.getProperty(coAppAdminCustomField);
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder().append("get coAppAdminNames[").append(coAppAdminNames)
					.append("] by CustomField[").append(coAppAdminCustomField).append("]").toString());
		}
		// With no administrator property the event is returned without calling setReceivers.
		if (StringHelper.isEmpty(coAppAdminNames)) {

			return event;
		}
		List<User> admins = new ArrayList<User>();
		// Each comma-separated name is looked up exactly as split, without trimming. For example,
		// "adminA,adminB" gives two lookups, and names that are not found or that fail are
		// skipped.
		for (String coAppAdminName : coAppAdminNames.split(",")) {
			try {
				User coAppAdminUser = idsCtx.getServiceContext().getUserService().findByName(coAppAdminName, null);
				if (coAppAdminUser == null) {
					logger.warn(new StringBuilder().append("find coAppAdminUser return null by userName[")
							.append(coAppAdminName).append("].").toString());
				} else {
					admins.add(coAppAdminUser);
				}
			} catch (IdMException e) {
				logger.error(new StringBuilder().append("find coAppAdminUser error by userName[").append(coAppAdminName)
						.append("].").toString(), e);
			}
		}
		// Holds only the administrators that were found, so it can be an empty array.
		User[] adminArray = new User[admins.size()];
		event.setReceivers(admins.toArray(adminArray));
		return event;
	}

	/**
	 * Returns true only when sys.sync.whether.record.success.job is false (its default) and the
	 * job status is success. Setting the option to true keeps successful jobs as updated rows.
	 */
	private boolean isDelSendSucc(SynchronizedJob job) {
		boolean recordSendSucc = this.idsCtx.getGlobalConfigMgr().getConfigValueAsBool("sys.sync.whether.record.success.job", false);
		if ((!recordSendSucc) && ("success".equals(job.getStatus())))
			return true;
		return false;
	}

	/**
	 * Catches any Throwable from JSON parsing and returns an empty string instead, so one bad
	 * field does not stop the others being read.
	 */
	private String extract(String msg, String key) {
		try {
			String value = JSONUtil.getValue(msg, key);

			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder().append("get value [").append(value).append("] from message [")
						.append(msg).append("] by key [").append(key).append("].").toString());
			}
			return value;
		} catch (Throwable t) {
			logger.error(new StringBuilder().append("failed to get value from msg [").append(msg).append("] by key[")
					.append(key).append("]").toString(), t);
		}
		return "";
	}

	/**
	 * Writes a SYSTEM entry to the log manager. The message joins commandDesc, the object label
	 * and its name, and the error text carries the synchronization details. Callers here pass 0
	 * for success and -1 for failure.
	 */
	private void log(String objMsg, String objName, String objType, String commandDesc, int result, String err) {
		String type = "用户";
		byte logType = 9;
		// Only the exact value GROUP switches the label to the configured root name and the log
		// type from 9 to 7.
		if ("GROUP".equals(objType)) {
			type = this.idsCtx.getGlobalConfigMgr().getConfigValue("sys.group.rootName", "机构");
			logType = 7;
		}
		this.idsCtx.getLogManager().log(new StringBuilder().append(commandDesc).append(type).append("名[")
				.append(objName).append("]").toString(), "SYSTEM", logType, "", "", result, "IDS", "",
				new StringBuilder().append(err).append("，同步信息：").append(objMsg).toString(), LogUtil.getCaller());
	}

}
