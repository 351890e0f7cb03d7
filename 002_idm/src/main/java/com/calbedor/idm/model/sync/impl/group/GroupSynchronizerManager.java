/*
 * Manages group synchronizers on top of BaseObjectSynchronizerManager and keeps the other cluster
 * nodes in step. Each local addNew, update or delete first runs the base operation and then sends
 * a GroupSynchronizerMessage carrying the app name and an action string. The delete variants send
 * even when no synchronizer was found. On a receiving node, start must already have registered
 * this instance for that message type; handleMessage then loads, updates or unloads the
 * synchronizer for that app. Property lookup and job creation both lead into the inherited
 * synchronize(job).
 */
package com.calbedor.idm.model.sync.impl.group;

import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.GroupSynchronizedJob;
import com.calbedor.idm.data.bo.GroupSynchronizer;
import com.calbedor.idm.data.bo.ObjectSynchronizer;
import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.ha.IMessageReceiver;
import com.calbedor.idm.ha.message.ClusterMessage;
import com.calbedor.idm.ha.message.GroupSynchronizerMessage;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.receiver.ReceiverController;
import com.calbedor.idm.model.sync.SynchronizerException;
import com.calbedor.idm.model.sync.impl.BaseObjectSynchronizerManager;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 组对象同步管理类
 */
public class GroupSynchronizerManager extends BaseObjectSynchronizerManager
		implements IMessageReceiver {

	private final static Logger LOG = Logger
			.getLogger(GroupSynchronizerManager.class);

	public GroupSynchronizerManager(IDSContext idsCtx) {
		// Passes the group, group job and group synchronizer classes to the base manager, fixing
		// which types this instance handles.
		super(idsCtx, Group.class, GroupSynchronizedJob.class,
				GroupSynchronizer.class);
	}

	@Override
	public void addNew(ObjectSynchronizer objectSynchronizer) throws IdMException {
		// The base add runs first, so if it throws, no message is sent and other nodes never hear
		// of a synchronizer this node failed to add.
		super.addNew(objectSynchronizer);
		GroupSynchronizerMessage groupSyncMessage = new GroupSynchronizerMessage();
		groupSyncMessage.setCoAppName(objectSynchronizer.getCoAppName());
		groupSyncMessage.setAction("addNew");
		idsCtx.sendClusterMessage(groupSyncMessage);

	}
	@Override
	public void delete(int objectSynchronizerId) throws IdMException {
		GroupSynchronizerMessage groupSyncMessage = new GroupSynchronizerMessage();
		// The app name is read before super.delete runs; if no synchronizer has this id, the
		// message is still sent, but with no app name set.
		ObjectSynchronizer objectSynchronizer = get(objectSynchronizerId);
		if(objectSynchronizer!=null)
			groupSyncMessage.setCoAppName(objectSynchronizer.getCoAppName());
		groupSyncMessage.setAction("delete");
		super.delete(objectSynchronizerId);
		// Sent only after the base delete returns without throwing.
		idsCtx.sendClusterMessage(groupSyncMessage);
	}
	@Override
	public void delete(String coAppName) throws IdMException {
		GroupSynchronizerMessage groupSyncMessage = new GroupSynchronizerMessage();
		// When find returns null the message carries no app name, yet it is still sent after the
		// base delete.
		ObjectSynchronizer objectSynchronizer = find(coAppName);
		if(objectSynchronizer!=null)
			groupSyncMessage.setCoAppName(objectSynchronizer.getCoAppName());
		groupSyncMessage.setAction("delete");
		super.delete(coAppName);
		idsCtx.sendClusterMessage(groupSyncMessage);
	}
	@Override
	public void update(ObjectSynchronizer objectSynchronizer)
			throws IdMException {
		// As with addNew, the message goes out only if the base update did not throw.
		super.update(objectSynchronizer);
		GroupSynchronizerMessage groupSyncMessage = new GroupSynchronizerMessage();
		groupSyncMessage.setCoAppName(objectSynchronizer.getCoAppName());
		groupSyncMessage.setAction("update");
		idsCtx.sendClusterMessage(groupSyncMessage);
	}
	/**
	 * 查找某个组，并且列出该组的同步好的属性
	 * 
	 * @param objectName
	 * @return
	 */
	public Map getSynchronizableProperties(String objectName) {
		// Returns the populated properties of the group with this name; when no such group exists
		// or the lookup throws, it falls back to the base version with empty strings for both app
		// name and operation type.
		Group group;
		try {
			group = idsCtx.getGroupManager().findGroupByName(objectName);
			if (group == null) {
				/**
				 * <code>BaseObjectSynchronizerManager.getSynchronizableProperties(String
				 * objectName)</code>this function use "" instead of null!
				 */
				return super.getSynchronizableProperties(objectName, "", "");
			}
			// 获取组属性值
			Map srcProperties = idsCtx.getServiceContext().getGroupService()
					.popluateGroupProperties(group);
			return srcProperties;
		} catch (IdMException e) {
			// The error is logged and swallowed, so in this case the caller gets the base fallback
			// rather than an exception.
			LOG.error(e.getMessage(), e);
			return super.getSynchronizableProperties(objectName, "", "");
		}
	}
	/**
	 * 同步指定的属性到指定的应用，组同步没有operateType参数
	 */
	@Override
	public void synchronize(String jobDN, String coAppName, String operation,
			Map properties) throws SynchronizerException {
		// 组对象只有DN这一个objectName，所以objectName就是groupDN
		SynchronizedJob job = createNewJob(jobDN, coAppName, operation,
				properties);
		// Unlike the user manager, the properties pass through unchanged before the job is built.
		if (LOG.isDebugEnabled()) {
			LOG.debug("GroupSynchronizedJob:" + job);
		}
		synchronize(job);
	}

	private SynchronizedJob createNewJob(String jobDN, String coAppName,
			String operation, Map properties) {
		SynchronizedJob job = new SynchronizedJob();

		// The job starts empty and populateJobProperties fills it from the four arguments.
		populateJobProperties(jobDN, coAppName, operation, properties, job);
		return job;
	}
	@Override
	public void start() {
		// Registration happens only after super.start returns, so cluster messages reach this
		// instance only once the base start has completed.
		super.start();
		ReceiverController.getInstance(IMessageReceiver.class).registerReceiver(
				GroupSynchronizerMessage.class, this);
	}
	/**
	 * @see com.calbedor.idm.ha.IMessageReceiver#canAccept(ClusterMessage)
	 */
	@Override
	public boolean canAccept(ClusterMessage message) {
		// 接受所有的消息
		return true;
	}
	/**
	 * @see com.calbedor.idm.ha.IMessageReceiver#handleMessage(com.calbedor.idm.ha.message.ClusterMessage)
	 */
	@Override
	public void handleMessage(ClusterMessage message) {
		// canAccept lets every message through, so this type check does the filtering; any other
		// message is only logged as bad.
		if (message instanceof GroupSynchronizerMessage) {
			GroupSynchronizerMessage groupSyncMessage = (GroupSynchronizerMessage) message;
			if (LOG.isDebugEnabled()) {
				LOG.debug("GroupSynchronizerMessage:" + groupSyncMessage);
			}
			String coAppName = groupSyncMessage.getCoAppName();
			String groupSyncAction = groupSyncMessage.getAction();
			// The three action checks are separate ifs on distinct strings, so at most one runs;
			// an unknown or null action is ignored silently.
			if ("addNew".equals(groupSyncAction)) {
				try {
					//coApp有可能没有配置同步，所以这里查找的时候，允许找不到组同步器的配置
					ObjectSynchronizer objectSynchronizer = find(coAppName);
					// When find returns null nothing is loaded and only an error is logged.
					if(objectSynchronizer == null)
						LOG.error("GroupSynchronizerMessage:"
								+ groupSyncMessage + ", not found objectSynchronizer.");
					else
						loadSynchronizer(objectSynchronizer);
				} catch (IdMException e) {
					LOG.error("synchronize 'add new' user synchronizer error, coAppName=["
							+ coAppName + "]", e);
				}
			}
			// Unlike add and update, no lookup is done here, and coAppName may be null if the
			// sender could not find the synchronizer before deleting it.
			if ("delete".equals(groupSyncAction)) {
				//发消息的节点已从数据库删除了同步器配置, 所以按应用名卸载
				unloadSynchronizer(coAppName);
			}
			if ("update".equals(groupSyncAction)) {
				try {
					//coApp有可能没有配置同步，所以这里查找的时候，允许找不到组同步器的配置
					ObjectSynchronizer objectSynchronizer = find(coAppName);
					// The configuration that find returns on this node is what updateSynchronizer
					// applies.
					if(objectSynchronizer == null)
						LOG.error("GroupSynchronizerMessage:"
								+ groupSyncMessage + ", not found objectSynchronizer.");
					else
						super.updateSynchronizer(objectSynchronizer);
				} catch (IdMException e) {
					LOG.error("synchronize 'update' user synchronizer error, coAppName=["
							+ coAppName + "]", e);
				}
			}
		} else {
			LOG.error("Bad Message received, message=[" + message + "]");
		}
	}
}
