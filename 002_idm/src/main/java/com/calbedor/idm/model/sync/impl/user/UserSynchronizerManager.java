/*
 * Manages user synchronizers on top of BaseObjectSynchronizerManager, with the same cluster
 * handling as the group manager but using UserSynchronizerMessage. Local addNew, update and delete
 * run the base operation and then send the app name and action, and handleMessage applies these on
 * other nodes once start has registered this instance. Property lookup finds a user in a named
 * source, defaulting to the internal one, and adds derived keys such as cn, uid, sn, plainUserPwd
 * and userDN. Before a job is built, synchronize may swap in a mapped app-side user name and
 * always sets userDN in the caller's map.
 */
package com.calbedor.idm.model.sync.impl.user;

import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.ObjectSynchronizer;
import com.calbedor.idm.data.bo.SynchronizedJob;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserSynchronizedJob;
import com.calbedor.idm.data.bo.UserSynchronizer;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.ha.IMessageReceiver;
import com.calbedor.idm.ha.message.ClusterMessage;
import com.calbedor.idm.ha.message.UserSynchronizerMessage;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.receiver.ReceiverController;
import com.calbedor.idm.model.sync.SynchronizerException;
import com.calbedor.idm.model.sync.impl.BaseObjectSynchronizerManager;
import com.calbedor.idm.security.DefaultDataSecurity;
import com.calbedor.idm.security.encrypt.ReversibleEncryptUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 用户对象同步管理类
 */
public class UserSynchronizerManager extends BaseObjectSynchronizerManager
		implements IMessageReceiver {

	@Override
	public void addNew(ObjectSynchronizer objectSynchronizer) throws IdMException {
		// The message is sent only if the base add did not throw.
		super.addNew(objectSynchronizer);
		UserSynchronizerMessage userSyncMessage = new UserSynchronizerMessage();
		userSyncMessage.setCoAppName(objectSynchronizer.getCoAppName());
		userSyncMessage.setAction("addNew");
		idsCtx.sendClusterMessage(userSyncMessage);

	}
	@Override
	public void delete(int objectSynchronizerId) throws IdMException {
		UserSynchronizerMessage userSyncMessage = new UserSynchronizerMessage();
		// The app name is captured before super.delete runs; with no synchronizer for this id, the
		// message is sent without an app name.
		ObjectSynchronizer objectSynchronizer = get(objectSynchronizerId);
		if(objectSynchronizer!=null)
			userSyncMessage.setCoAppName(objectSynchronizer.getCoAppName());
		userSyncMessage.setAction("delete");
		super.delete(objectSynchronizerId);
		idsCtx.sendClusterMessage(userSyncMessage);
	}
	@Override
	public void delete(String coAppName) throws IdMException {
		UserSynchronizerMessage userSyncMessage = new UserSynchronizerMessage();
		// If find returns null, the delete message still goes out but carries no app name.
		ObjectSynchronizer objectSynchronizer = find(coAppName);
		if(objectSynchronizer!=null)
			userSyncMessage.setCoAppName(objectSynchronizer.getCoAppName());
		userSyncMessage.setAction("delete");
		super.delete(coAppName);
		idsCtx.sendClusterMessage(userSyncMessage);
	}
	@Override
	public void update(ObjectSynchronizer objectSynchronizer)
			throws IdMException {
		// As with addNew, the message follows only a base update that did not throw.
		super.update(objectSynchronizer);
		UserSynchronizerMessage userSyncMessage = new UserSynchronizerMessage();
		userSyncMessage.setCoAppName(objectSynchronizer.getCoAppName());
		userSyncMessage.setAction("update");
		idsCtx.sendClusterMessage(userSyncMessage);
	}
	private final static Logger LOG = Logger
			.getLogger(UserSynchronizerManager.class);

	public UserSynchronizerManager(IDSContext idsCtx) {
		super(idsCtx, User.class, UserSynchronizedJob.class,
				UserSynchronizer.class);
	}

	/**
	 * 按内部用户源查找用户并列出其同步属性
	 */
	@Override
	public Map getSynchronizableProperties(String objectName, String coAppName,
			String operateType) {
		// Fixes the source to "ids_internal", so this overload only finds users held in that
		// source.
		return getSynchronizableProperties(objectName,
				"ids_internal", coAppName, operateType);
	}


	/**
	 * 查找某个用户，并且列出该用户的同步好的属性
	 * 
	 * @param objectName
	 * @return
	 */
	@Override
	public Map getSynchronizableProperties(String objectName,String sourceName, String coAppName,
			String operateType) {
		try {
			// A null user and an IdMException both lead to the base version, which gets the app
			// name and operation type unchanged.
			User user = idsCtx.getUserManager().findByName(objectName,sourceName);
			if (user == null) {
				/**
				 * <code>BaseObjectSynchronizerManager.getSynchronizableProperties(String
				 * objectName)</code>this function use "" instead of null!
				 */
				return super.getSynchronizableProperties(objectName, coAppName,
						operateType);
			}
			// 获取用户属性值
			Map srcProperties = idsCtx.getServiceContext().getUserService()
					.popluateUserProperties(user, coAppName,
							CustomFieldOperationType.OPERATION_TYPE_API_READ);

			//CN
			srcProperties.put("cn",srcProperties.get("userName"));
			//SIGNATURE
			srcProperties.put("idsSignature",String.valueOf(new DefaultDataSecurity()));
			//SN
			srcProperties.put("sn",StringHelper.avoidNull((String)srcProperties.get("trueName")));
			//UID
			srcProperties.put("uid",srcProperties.get("userName"));
			//PLAIN_USER_PWD
			srcProperties.put("plainUserPwd",ReversibleEncryptUtil.decrypt((String)
					srcProperties.get("reversiblePasswd")));
			//USER_DN
			srcProperties.put("userDN", "uid=" + objectName);
			// The map from popluateUserProperties is extended in place: cn and uid copy userName,
			// sn comes from trueName, plainUserPwd is the decrypted reversiblePasswd, and userDN
			// is "uid=" plus objectName. For example, user "bob" gets uid "bob" and userDN
			// "uid=bob".
			return srcProperties;
		} catch (IdMException e) {
			// Logs the lookup inputs with the error, then returns the base fallback instead of
			// rethrowing.
			LOG.error("objectName:" + objectName + ",coAppName:" + coAppName	
					+ ",operateType:" + operateType + ",Error:" + e.getMessage(), e);
			return super.getSynchronizableProperties(objectName, coAppName,
					operateType);
		}
	}

	/**
	 * 同步指定的属性到指定的应用
	 */
	@Override
	public void synchronize(String jobDN, String coAppName, String operation,
			Map properties) throws SynchronizerException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("UserSynchronizedJob jobDN :" + jobDN);
		}
		// 用户在coApp中有映射的用户名时，同步时使用该用户名
		String coUserName = idsCtx.getUserMappingManager().findCoUserName(jobDN,coAppName);
		// The mapped name replaces userName unless StringHelper.isEmpty reports it empty. For
		// example, jobDN "alice" mapped to "a.smith" yields userName "a.smith", while userDN below
		// stays "uid=alice".
		if (!StringHelper.isEmpty(coUserName)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("USER [" + jobDN + "] has other name [" + coUserName
						+ "] in coApp [" + coAppName
						+ "], synchronized this to coapp .");
			}
			// This writes into the caller's properties map, so the caller sees the change after
			// the call returns.
			properties.put("userName", coUserName);
		}
		// LDAP、AD同步器以userDN确定用户在目标目录中的DN
		properties.put("userDN", "uid=" + jobDN);
		// userDN has already been overwritten from jobDN, replacing any value the caller or the
		// property lookup put there.
		SynchronizedJob job = createNewJob(jobDN, coAppName, operation,
				properties);
		if (LOG.isDebugEnabled()) {
			LOG.debug("UserSynchronizedJob:" + job);
		}
		// Passes the built job to the inherited synchronize(job).
		synchronize(job);
	}

	private SynchronizedJob createNewJob(String jobDN, String coAppName,
			String operation, Map properties) {
		SynchronizedJob job = new SynchronizedJob();

		// The empty job is filled from the four arguments, which include the modified properties
		// map.
		populateJobProperties(jobDN, coAppName, operation, properties, job);
		return job;
	}

	@Override
	public void start() {
		super.start();
		// Registration follows super.start, so user sync messages are handled only after the base
		// start returns.
		ReceiverController.getInstance(IMessageReceiver.class).registerReceiver(
				UserSynchronizerMessage.class, this);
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
		// Because canAccept accepts everything, this check is the only filter; other message types
		// are logged and dropped.
		if (message instanceof UserSynchronizerMessage) {
			UserSynchronizerMessage userSyncMessage = (UserSynchronizerMessage) message;
			String coAppName = userSyncMessage.getCoAppName();
			String userSyncAction = userSyncMessage.getAction();
			// The action checks are independent ifs on distinct strings, so at most one matches;
			// unknown actions are ignored.
			if ("addNew".equals(userSyncAction)) {
				try {
					//coApp有可能没有配置同步，所以这里查找的时候，允许找不到用户同步器的配置
					ObjectSynchronizer objectSynchronizer = find(coAppName);
					// A missing configuration loads nothing and is only logged.
					if(objectSynchronizer == null)
						LOG.error("UserSynchronizerMessage:"
								+ userSyncMessage + ", not found objectSynchronizer.");
					else
						loadSynchronizer(objectSynchronizer);
				} catch (IdMException e) {
					LOG.error("synchronize 'add new' user synchronizer error, coAppName=["
							+ coAppName + "]", e);
				}
			}
			// No lookup is done before unloading, and coAppName may be null when the sender found
			// no synchronizer to delete.
			if ("delete".equals(userSyncAction)) {
				//发消息的节点已从数据库删除了同步器配置, 所以按应用名卸载
				unloadSynchronizer(coAppName);
			}
			if ("update".equals(userSyncAction)) {
				try {
					//coApp有可能没有配置同步，所以这里查找的时候，允许找不到用户同步器的配置
					ObjectSynchronizer objectSynchronizer = find(coAppName);
					// updateSynchronizer applies the configuration found on this node; if none is
					// found, only an error is logged.
					if(objectSynchronizer == null)
						LOG.error("UserSynchronizerMessage:"
								+ userSyncMessage + ", not found objectSynchronizer.");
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
