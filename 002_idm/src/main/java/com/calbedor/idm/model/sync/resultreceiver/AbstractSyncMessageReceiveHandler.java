/*
 * Applies synchronisation messages, given as JSON text, to local users and groups.
 * handleUserAction and handleGroupAction read a Command value and pick insert, update, delete or
 * group-membership handling, then call private workers that write through the IDSContext managers
 * and services. Incoming group names and DNs are given a source prefix so that records from
 * different senders stay apart, and missing ancestor groups are created top-down before a child
 * needs them. Each worker follows the same shape: an abstract before hook can veto with a
 * non-empty reason, the work runs with failures turned into a reason string and a system log
 * entry, and an abstract after hook decides the final result. start must run first, because every
 * path reads the stored idsCtx.
 */
package com.calbedor.idm.model.sync.resultreceiver;

import com.calbedor.dev4.jdk16.utils.JSONUtil;
import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.event.EventContext;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.sync.ConnectionInfo;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.model.usersource.UserCreator;
import com.calbedor.idm.util.LogUtil;
import com.calbedor.idm.util.PasswordUtil;
import com.calbedor.idm.util.RequestContext;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Subclasses supply only the before/after hooks and afterLog. Message parsing, the decision logic
 * and persistence are private here, so changes to the flow itself must be made in this class.
 */
public abstract class AbstractSyncMessageReceiveHandler implements ISyncMessageReceiveHandler {

	private static final Logger LOG = Logger.getLogger(AbstractSyncMessageReceiveHandler.class);
	/**
	 * Set by start. Every handler dereferences it, so calling a handler before start fails with a
	 * NullPointerException.
	 */
	protected IDSContext idsCtx;
	/**
	 * Stored by start alongside idsCtx; protected so subclass hooks can reach it.
	 */
	protected ConnectionInfo connectionInfo;

	/**
	 * Runs first in checkGroupExistAndAdd. A non-empty return ends that method at once with this
	 * value, and the after hook is not called.
	 */
	protected abstract String beforeCheckGroupExistAndAdd(String groupMsg, Group group, String targetCoApp,
			boolean checkParent);

	/**
	 * Its return value is the result of checkGroupExistAndAdd on every path past the null-group
	 * check. It receives the reason collected so far, which is empty or null when nothing failed,
	 * and may replace it.
	 */
	protected abstract String afterCheckGroupExistAndAdd(String reason, String groupMsg, Group group, String targetCoApp,
			boolean checkParent);

	/**
	 * 判断组织是否存在，存在时按需更新，不存在则连同缺失的父组织一起自动添加。
	 * 
	 * @return 失败原因，成功时为空
	 */
	private String checkGroupExistAndAdd(String groupMsg, Group group, String targetCoApp, boolean checkParent) {
		// checkParent does not affect the creation of ancestors below. It only decides whether a
		// group that already exists is overwritten from groupMsg: handleUserAction passes false,
		// and the insert branch of handleGroupAction passes true.
		String reason = beforeCheckGroupExistAndAdd(groupMsg, group, targetCoApp, checkParent);
		if (StringHelper.isNotEmpty(reason)) {
			return reason;
		}
		// A fixed message is returned directly, so the after hook is skipped on this path.
		if (group == null) {
			LOG.info("group is null, cannot check its exist.");
			return "\u7ec4\u7ec7\u5bf9\u8c61\u4e0d\u5b58\u5728";
		}
		Group oldGroup = null;
		try {
			// Existence is decided by id through the group service, not by name as the ancestor
			// lookups below are.
			oldGroup = idsCtx.getServiceContext().getGroupService().findGroupById(group.getId());
		} catch (IdMException e) {
			LOG.error("failed to check wheather group[" + group + "] exist in system.", e);
			// A lookup failure keeps only the top-level exception message, unlike the add and
			// update branches, which chain causes through getAllMessage.
			reason = e.getMessage();
			return afterCheckGroupExistAndAdd(reason, groupMsg, oldGroup, targetCoApp, checkParent);
		}
		// 如果组织已经存在，那么更新...
		if (null != oldGroup) {
			// With checkParent false, an existing group is left as stored and reported through the
			// after hook with the reason unchanged.
			if (!checkParent) {
				return afterCheckGroupExistAndAdd(reason, groupMsg, oldGroup, targetCoApp, checkParent);
			}
			try {
				// build refills the basic group fields, except the name, and the enabled custom
				// fields from groupMsg onto the stored record, so the message supplies those
				// values.
				oldGroup = (Group) build(oldGroup, groupMsg, true, true);// 真正的更新group
				this.idsCtx.getGroupManager().update(oldGroup);
				if (LOG.isDebugEnabled()) {
					LOG.debug(" group [" + (group) + "] is exist , so update group. ");
				}
				log(groupMsg, oldGroup.getGroupName(), "GROUP", "\u66f4\u65b0", "\u6765\u6e90\u6807\u8bc6[" + targetCoApp + "]", 0, "");
				return afterCheckGroupExistAndAdd(reason, groupMsg, oldGroup, targetCoApp, checkParent);
			} catch (Exception e) {
				// Any exception is caught here, not only IdMException. The update failure becomes
				// a reason with its cause chain and a failure log entry.
				reason = getAllMessage(e);
				log(groupMsg, oldGroup.getGroupName(), "GROUP", "\u66f4\u65b0", "\u6765\u6e90\u6807\u8bc6[" + targetCoApp + "]", -1, reason);
				return afterCheckGroupExistAndAdd(reason, groupMsg, oldGroup, targetCoApp, checkParent);
			}
		}

		// Reached only when no group with this id was found.
		try {
			/**
			 * ---------------------------------------------------------------
			 * ---------------检查父机构是否存在，没有的话，就组织依次添加，最后再添加group------
			 * ---------------------------------------------------------------
			 * ----
			 */
			String[] groupDNs = StringHelper.split(group.getGroupDN(), "#");
			// groupDN is a #-separated chain of names from the root down. Elements 0 to length-2
			// are checked as parents in order, so for EveryOne#p_a#p_b#p_c the names EveryOne, p_a
			// and p_b are looked up in turn, and the last element is never created by this loop.
			if (groupDNs != null && groupDNs.length > 1) {// 第一个默认都是
															// EveryOne，所以从第二个开始
				for (int i = 1; i < groupDNs.length; i++) {
					String parentGroupId = groupDNs[i - 1];
					String subGroupName = groupDNs[i];
					// Blank entries and the -1 marker are skipped; -1 is also the parent id that
					// first-level ancestors receive below.
					if (StringHelper.isEmpty(parentGroupId) || "-1".equals(parentGroupId)) {
						continue;
					}
					// Ancestors are looked up by name, because the DN carries only names.
					Group parentGroup = this.idsCtx.getGroupManager().findGroupByName(parentGroupId);
					if (parentGroup == null) {
						parentGroup = new Group();
						parentGroup.setGroupName(parentGroupId);
						// The ancestor's DN is derived from the group's own DN by
						// StringHelper.substring, with '#' plus the next name as the end argument,
						// for example #p_b when p_a is being created.
						parentGroup.setGroupDN(
								StringHelper.substring(group.getGroupDN(), "", new StringBuilder("#").append(subGroupName).toString()));
						// i is 1 only for the first element, which gets the root marker -1. Deeper
						// ancestors point at the element two places back, which is the parent of
						// the one being created.
						if (i <= 1) {
							parentGroup.setParentId("-1");
						} else {
							parentGroup.setParentId(groupDNs[i - 2]);
						}
						this.idsCtx.getGroupManager().add(parentGroup);
					}
				}
			}
			// The group itself is added only after the whole ancestor loop, so each add comes
			// after the add of its parent.
			this.idsCtx.getGroupManager().add(group);
			log(groupMsg, group.getGroupName(), "GROUP", "\u6dfb\u52a0", "\u6765\u6e90\u6807\u8bc6[" + targetCoApp + "]", 0, "");
		} catch (IdMException e) {
			// An ancestor add that fails ends the loop and skips adding the group. Ancestors
			// already added are not removed by this code.
			LOG.error("failed to add group [" + group + "].", e);
			reason = getAllMessage(e);
			log(groupMsg, group.getGroupName(), "GROUP", "\u6dfb\u52a0", "\u6765\u6e90\u6807\u8bc6[" + targetCoApp + "]", -1, reason);
		}
		return afterCheckGroupExistAndAdd(reason, groupMsg, oldGroup, targetCoApp, checkParent);
	}

	/**
	 * Prefixes a group name with its source, except for the shared root. ('sales', 'appA') gives
	 * appA_sales, while ('EveryOne', anything) stays EveryOne, so the root is common to all
	 * sources and every other group gets a namespace.
	 */
	private String getNewGroupName(String groupName, String prefix) {
		if ("EveryOne".equals(groupName)) {
			return groupName;
		}		
		return new StringBuilder(String.valueOf(prefix)).append("_").append(groupName).toString();
	}

	/**
	 * Dispatches on Command by substring match: membership commands are checked first, then
	 * insert, update and delete. The first match wins, so a command containing both insert and
	 * update runs as an insert. Returns the reason from the worker that ran, or an empty string
	 * when no branch matched.
	 */
	@Override
	public String handleUserAction(String msg) throws IdMException {
		String command = extract(msg, "Command");
		String userMsg = extract(msg, "User");
		String userName = extract(userMsg, "userName");
		String groupName = extract(userMsg, "groupName");
		String sourceName = extract(userMsg, "sourceName");
		String targetCoApp = extract(msg, "TargetCoApp");
		String confirmAdmin = extract(msg, "confirmAdmin");// 通过消息中间件来进行综合认证时，
															// 有可能发送方的管理员需要确认同步操作。这里的
															// confirmAdmin表示消息的发送方指定的确认操作的管理员
		groupName = getNewGroupName(groupName, targetCoApp);
		// groupName above is given the TargetCoApp prefix. Group paths inside the user message are
		// prefixed with the configured source name instead, by checkAllGroupsExistAndAdd and
		// buildGroupFromUser.
		String reason = "";

		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("userMsg [").append(userMsg).append("], command [").append(command)
					.append("], userName [").append(userName).append("], sourceName [").append(sourceName).append("]")
					.toString());
		}

		// Membership commands build the group from the user message, make sure it exists, create
		// the user if missing, and then pass the command to the user service.
		if (isRemoveFromGroup(command) || isMoveToGroup(command)) {
			Group group = new Group();
			group.setGroupName(groupName);
			// buildBasicForGroup keeps the name set just above, because it names a group only when
			// it creates one itself.
			group = (Group) build(group, userMsg, true, true);
			
			String groupMsg = extract(msg, "Group");
			// The result is not checked, so a failed group check still goes on to the user and
			// assignment steps. The failure shows only in the log entry written inside.
			checkGroupExistAndAdd(groupMsg, group, targetCoApp, false);
			// The user is looked up by name and source. An unknown user is added first, with
			// new-account password handling, and an add failure returns before any assignment.
			User user = this.idsCtx.getUserManager().findByName(userName, sourceName);
			if (user == null) {
				user = buildUserFromMsg(userMsg, userName, sourceName, true);
				reason = addUser(userMsg, userName, user, targetCoApp);
				if (!StringHelper.isEmpty(reason)) {
					return reason;
				}
			}
			// The raw command string is passed on, so the user service decides between removing
			// and moving.
			reason = assignUserToGroup(user, group, sourceName, command);
		} else {
			// 检查用户所属的用户组是否存在，不存在则添加。
			checkAllGroupsExistAndAdd(userMsg, false);
			// By this point the groups listed in allGroupFullPaths have been created where
			// missing, so the mappings made by addUser and updateUser can resolve them. A failure
			// in that step is only logged; its reason is not used here.
			if (isInsert(command)) {
				// Existence is tested by user name alone, without sourceName.
				boolean userExist = idsCtx.getServiceContext().getUserService().isUserExists(userName);
				if (userExist) {
					// The sys.sync.policy.user.existed setting decides what happens when an
					// inserted user already exists. An empty value rejects the insert with a
					// failure log and event, toUpdateUser turns it into an update, and any other
					// value returns the empty reason without touching the user.
					String policy = this.idsCtx.getGlobalConfigMgr().getConfigValue("sys.sync.policy.user.existed",
							"");
					if (StringHelper.isEmpty(policy)) {
						log(userMsg, userName, "User", "\u6dfb\u52a0", "\u6765\u6e90\u6807\u8bc6[" + targetCoApp + "]\uff0c\u7528\u6237\u5df2\u5b58\u5728", -1,
								"\u7528\u6237[" + userName + "]\u5df2\u7ecf\u5b58\u5728\uff0c\u65e0\u9700\u518d\u6b21\u6dfb\u52a0\uff01");
						fireFailedEvent(userMsg, targetCoApp, "\u6dfb\u52a0", "\u7528\u6237[" + userName + "]\u5df2\u7ecf\u5b58\u5728\uff0c\u65e0\u9700\u518d\u6b21\u6dfb\u52a0\uff01");
						User oldUser = this.idsCtx.getUserManager().findByName(userName, sourceName);
						// The rejection reason carries the receiving side's stored name, mobile,
						// credit ID and phone fields back to the caller.
						reason = "\u7528\u6237[" + userName + "]\u5df2\u5b58\u5728"+",\u63a5\u6536\u65b9\u7528\u6237\u4fe1\u606f[User userName=" + oldUser.getUserName()
											+ ",trueName=" + oldUser.getTrueName()
											+ ",firstName=" + oldUser.getFirstName()
											+ ",lastName=" + oldUser.getLastName()
											+ ",mobile=" + oldUser.getMobile()
											+ ",creditID" + oldUser.getCreditID()
											+ ",telphone=" + oldUser.getTel() +"]";
						return reason;
					}
					// Loads the stored user and lays the message fields over it. No password is
					// set, because isAdd is false.
					if ("toUpdateUser".equals(policy)) {// 更新数据
						User user = buildUserFromMsg(userMsg, userName, sourceName, false);
						user.setRegFrom(targetCoApp);
						reason = updateUser(userMsg, userName, user, targetCoApp);
						return reason;
					}
					return reason;
				}
				// sourceName is not used for a new user. regFrom records the sending application,
				// which later updates and deletes compare against.
				User user = buildUserFromMsg(userMsg, userName, null, true);
				user.setRegFrom(targetCoApp);
				reason = addUser(userMsg, userName, user, targetCoApp);
				if (LOG.isDebugEnabled()) {
					LOG.debug(new StringBuilder("add user [").append(user).append("] success. ").toString());
				}
			} else if (isUpdate(command)) {
				User user = null;// 更新用户信息
				// An update for an unknown user becomes an add, with regFrom set the same way as
				// for an insert.
				boolean userExist = idsCtx.getServiceContext().getUserService().isUserExists(userName);
				if (!userExist) {
					user = buildUserFromMsg(userMsg, userName, sourceName, true);
					user.setRegFrom(targetCoApp);
					reason = addUser(userMsg, userName, user, targetCoApp);
					if (LOG.isDebugEnabled()) {
						LOG.debug(new StringBuilder("user [").append(userName)
								.append("] is not exist , so to add user. ").toString());
					}
				} else {
					User oldUser = this.idsCtx.getUserManager().findByName(userName, sourceName);
					// A user registered by a different application is updated only when the
					// message names a confirming admin. That confirmation is written to the system
					// log, with the password masked, before the update goes ahead.
					if (!targetCoApp.equals(oldUser.getRegFrom())) {
						if (StringHelper.isEmpty(confirmAdmin)) {
							reason = "\u7528\u6237[" + userName + "]\u5df2\u5b58\u5728,\u5f53\u524d\u6ce8\u518c\u6765\u6e90\u6807\u8bb0[" + targetCoApp + "],\u4e0e\u5df2\u6709\u6ce8\u518c\u6765\u6e90\u6807\u8bb0["
									+ oldUser.getRegFrom() + "]\u4e0d\u5339\u914d,\u63a5\u6536\u65b9\u7528\u6237\u4fe1\u606f[User userName=" + oldUser.getUserName()
									+ ",trueName=" + oldUser.getTrueName()
									+ ",firstName=" + oldUser.getFirstName()
									+ ",lastName=" + oldUser.getLastName()
									+ ",mobile=" + oldUser.getMobile()
									+ ",creditID" + oldUser.getCreditID()
									+ ",telphone=" + oldUser.getTel() +"]";
							log(userMsg, userName, "User", "\u66f4\u65b0", "\u6765\u6e90\u6807\u8bc6[" + targetCoApp + "]", -1, reason);
							fireFailedEvent(userMsg, targetCoApp, "\u66f4\u65b0", reason);
							return reason;
						}
						this.idsCtx.getLogManager()
								.log("\u53d1\u9001\u65b9\u7ba1\u7406\u5458[" + confirmAdmin + "]\u786e\u8ba4\u66f4\u65b0\u64cd\u4f5c\uff0c\u5373\u5c06\u6267\u884c\u540c\u6b65\u66f4\u65b0\u3002\u6765\u6e90\u6807\u8bc6[" + targetCoApp
										+ "]\u7684\u7528\u6237[" + userName + "]", "SYSTEM", (byte) 9, "", "", 0, "IDS", "",
										"\u540c\u6b65\u4fe1\u606f\uff1a" + maskPwd(userMsg), LogUtil.getCaller());
					}

					// With isAdd false, the stored record is loaded and the password is skipped,
					// so this path never sets a password.
					user = buildUserFromMsg(userMsg, userName, sourceName, false);
					user.setRegFrom(targetCoApp);
					// enableUser and disableUser reach this point through the exact matches in
					// isUpdate. They only set the active flag on top of the ordinary field update.
					if ("disableUser".equals(command)) {
						user.setActived(false);
					}
					if ("enableUser".equals(command)) {
						user.setActived(true);
					}
					reason = updateUser(userMsg, userName, user, targetCoApp);
					if (LOG.isDebugEnabled()) {
						LOG.debug(new StringBuilder("user [").append(user)
								.append("] is exist , so to update user. ").toString());
					}
				}
			} else if (isDelete(command)) {
				// A delete uses only the user name; ownership is checked inside deleteUser.
				reason = deleteUser(userMsg, userName, targetCoApp);
			} else {
				LOG.info("command [" + command + "]  in message [" + msg
						+ "] is not an add\u3001update\u3001delete\u3001removeFromGroup\u3001moveToGroup command, do nothing and return .");
			}
		}
		return reason;
	}

	/**
	 * Veto hook for assignUserToGroup. A non-empty result is returned without calling the user
	 * service or the after hook.
	 */
	protected abstract String beforeAssignUserToGroup(User user, Group group, String sourceName, String command);

	/**
	 * Receives either the service's failure message or the unchanged before-hook reason, and
	 * supplies the result of assignUserToGroup.
	 */
	protected abstract String afterAssignUserToGroup(String reason, User user, Group group, String sourceName,
			String command);

	private String assignUserToGroup(User user, Group group, String sourceName, String command) {
		String reason = beforeAssignUserToGroup(user, group, sourceName, command);
		if (StringHelper.isNotEmpty(reason)) {
			return reason;
		}
		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuilder("get assign user to group info, while command [").append(command)
						.append("],user [").append(user.getUserName()).append("] , group [").append(group.getGroupName())
						.append("] and sourceName is [").append(sourceName).append("] ").toString());
			}
			this.idsCtx.getServiceContext().getUserService().assignUserToGroup(
					command, user, group, sourceName, "SYSTEM", "", "");
		} catch (IdMException e) {
			LOG.error(new StringBuilder("get assign user to group info error, while command [").append(command)
					.append("],user [").append(user.getUserName()).append("] , group [").append(group.getGroupName())
					.append("] and sourceName is [").append(sourceName).append("] ").toString(), e);
			// Only the top-level message is kept. Unlike the user workers, this path writes no log
			// entry and fires no failure event.
			reason = e.getMessage();
		}
		return afterAssignUserToGroup(reason, user, group, sourceName, command);
	}

	/**
	 * For an add, a fresh User is filled. Otherwise the stored user, found by name and source, is
	 * filled in place, so fields outside the enabled custom fields keep their stored values.
	 */
	private User buildUserFromMsg(String userMsg, String userName, String sourceName, boolean isAdd)
			throws IdMException {
		User user = null;
		if (isAdd) {
			user = new User();
		} else {
			user = this.idsCtx.getUserManager().findByName(userName, sourceName);
		}
		user = (User) build(user, userMsg, false, isAdd);
		return user;
	}

	/**
	 * Maps each ;-separated path in allGroupFullPaths to the stored group named by its last
	 * segment. For example, 'EveryOne#All/10#Sales' with source p resolves p_10. The array keeps
	 * the order of the paths, and an empty array is returned when the split yields null or
	 * nothing.
	 */
	private Group[] buildGroupFromUser(String userMsg, String targetCoApp) throws IdMException {
		String allGroupFullPath = extract(userMsg, "allGroupFullPaths");
		String[] allGroupFullPaths = StringHelper.split(allGroupFullPath, ";");
		if ((allGroupFullPaths != null) && (allGroupFullPaths.length > 0)) {
			/**
			 * ---------------------------------------------------------------
			 * ------------------------将其所有组加入user中---------------------
			 * ---------------------------------------------------------------
			 * ---
			 */
			Group[] groups = new Group[allGroupFullPaths.length];
			// Names get the configured source prefix, the same one checkAllGroupsExistAndAdd uses
			// when it creates groups, so both produce identical names.
			String sourceFromName = this.idsCtx.getGlobalConfigMgr()
					.getConfigValue("sys.synchronize.by.jms.source.from.name", "");
			for (int k = 0; k < allGroupFullPaths.length; k++) {
				String groupFullPath = allGroupFullPaths[k];
				String[] groupFullPaths = StringHelper.split(groupFullPath, "/");
				// Index of the last segment, which is the group itself; the earlier segments are
				// its ancestors.
				int length = groupFullPaths.length - 1;
				
				// Each segment has the form name#displayName, and only the name part is used for
				// the lookup.
				String groupName = getNewGroupName(StringHelper.split(groupFullPaths[length], "#")[0], sourceFromName);

				Group group = this.idsCtx.getGroupManager().findGroupByName(groupName);

				// The lookup result is stored as returned; nothing here checks it.
				groups[k] = group;
			}
			return groups;
		}
		return new Group[0];
	}

	/**
	 * Veto hook for addUser; a non-empty result skips the add and the after hook.
	 */
	protected abstract String beforeAddUser(String userMsg, String userName, User user, String targetCoApp);

	protected abstract String afterAddUser(String reason, String userMsg, String userName, User user,
			String targetCoApp);

	private String addUser(String userMsg, String userName, User user, String targetCoApp) {
		String reason = beforeAddUser(userMsg, userName, user, targetCoApp);
		if (StringHelper.isNotEmpty(reason)) {
			return reason;
		}
		// Groups are resolved before the user is written, so a lookup failure stops the method
		// before anything is added.
		try {
			// 将其所有组加入user中
			Group[] groups = buildGroupFromUser(userMsg, targetCoApp);
			// 新增用户
			RequestContext requestContext = RequestContext.getLocalRequestContext("SYSTEM");
			// The application passed to the user service is found by the name held in
			// configuration. When that setting is empty, null is passed.
			String coAppName = this.idsCtx.getGlobalConfigMgr()
					.getConfigValue("sys.synchronize.by_jms_coapp", "");
			CoApp coApp = null;
			if (StringHelper.isNotEmpty(coAppName)) {
				coApp = this.idsCtx.getCoAppManager().findCoAppByName(coAppName);
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuilder("find coApp[").append(coApp).append("] by coAppName[").append(coAppName)
						.append("]").toString());
			}
			// The user is created under the EveryOne root by a newly built admin operator, with
			// the API-write custom field operation type. Group mappings follow right after.
			this.idsCtx.getServiceContext()
					.getUserService().addUserAndReturn(UserCreator.createNewAdminUser(),
							CustomFieldOperationType.OPERATION_TYPE_API_WRITE, user, "EveryOne", coApp,
							requestContext);
			// 添加用户信息后，立即添加用户所在的用户所属组信息。
			this.idsCtx.getUserGroupMappingManager().addGroupMappings(user, groups, false);
			// The success entry is written only after both the add and the mappings succeed.
			log(userMsg, userName, "User", "\u6dfb\u52a0", "\u6765\u6e90\u6807\u8bc6[" + targetCoApp + "]", 0, "");
		} catch (Exception e) {
			// Any exception, including one from the mappings after the user was created, is
			// reported as an add failure with its full cause chain, a log entry and a
			// jmsSyncReceiveFail event.
			reason = getAllMessage(e);
			log(userMsg, userName, "User", "\u6dfb\u52a0", "\u6765\u6e90\u6807\u8bc6[" + targetCoApp + "]", -1, reason);
			fireFailedEvent(userMsg, targetCoApp, "\u6dfb\u52a0", reason);
		}
		return afterAddUser(reason, userMsg, userName, user, targetCoApp);
	}

	/**
	 * Veto hook for updateUser; its after counterpart sets the final result.
	 */
	protected abstract String beforeUpdateUser(String userMsg, String userName, User user, String targetCoApp);

	protected abstract String afterUpdateUser(String reason, String userMsg, String userName, User user,
			String targetCoApp);

	private String updateUser(String userMsg, String userName, User user, String targetCoApp) {
		String reason = beforeUpdateUser(userMsg, userName, user, targetCoApp);
		if (StringHelper.isNotEmpty(reason)) {
			return reason;
		}
		// Unlike addUser, the mappings are added before the user record is updated.
		try {
			// 将其所有组加入user中
			Group[] groups = buildGroupFromUser(userMsg, targetCoApp);
			// 立即添加用户所在的用户所属组信息。
			this.idsCtx.getUserGroupMappingManager().addGroupMappings(user, groups, false);
			RequestContext requestContext = RequestContext.getLocalRequestContext("SYSTEM");
			String coAppName = this.idsCtx.getGlobalConfigMgr()
					.getConfigValue("sys.synchronize.by_jms_coapp", "");
			CoApp coApp = null;
			if (StringHelper.isNotEmpty(coAppName)) {
				coApp = this.idsCtx.getCoAppManager().findCoAppByName(coAppName);
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuilder("find coApp[").append(coApp).append("] by coAppName[").append(coAppName)
						.append("]").toString());
			}
			// The CoApp lookup above works the same way as in addUser. A freshly built admin
			// operator performs the update.
			this.idsCtx.getServiceContext().getUserService().updateUserAndFilter(user,
					UserCreator.createNewAdminUser(), coApp, requestContext);
			log(userMsg, userName, "User", "\u66f4\u65b0", "\u6765\u6e90\u6807\u8bc6[" + targetCoApp + "]", 0, "");
		} catch (Exception e) {
			// A failure in either the mapping step or the update is reported as an update failure,
			// with its cause chain, a log entry and an event.
			reason = getAllMessage(e);
			log(userMsg, userName, "User", "\u66f4\u65b0", "\u6765\u6e90\u6807\u8bc6[" + targetCoApp + "]", -1, reason);
			fireFailedEvent(userMsg, targetCoApp, "\u66f4\u65b0", reason);
		}
		return afterUpdateUser(reason, userMsg, userName, user, targetCoApp);
	}

	/**
	 * Veto hook for deleteUser; its after counterpart sets the final result on most paths.
	 */
	protected abstract String beforeDeleteUser(String userMsg, String userName, String targetCoApp);

	protected abstract String afterDeleteUser(String reason, String userMsg, String userName, String targetCoApp);

	private String deleteUser(String userMsg, String userName, String targetCoApp) {
		String reason = beforeDeleteUser(userMsg, userName, targetCoApp);
		if (StringHelper.isNotEmpty(reason)) {
			return reason;
		}
		try {
			// The user is found by name only; sourceName plays no part in deletes.
			User user = this.idsCtx.getUserManager().findByName(userName, null);
			// 增加判断注册来源标示，如果不一致就不做删除操作
			if (user == null) {
				// A missing user returns a fixed reason at once, which bypasses afterDeleteUser
				// and the failure event.
				log(userMsg, userName, "User", "\u5220\u9664", "\u6765\u6e90\u6807\u8bc6[" + targetCoApp + "]", -1, "\u7528\u6237\u4e0d\u5b58\u5728");
				return "\u5220\u9664\u7684\u7528\u6237\u4e0d\u5b58\u5728";
			}
			// Only the application recorded in regFrom may delete the user. A mismatch is logged
			// and fires an event, and the method still ends in afterDeleteUser with that reason.
			if (!targetCoApp.equals(user.getRegFrom())) {
				reason = "\u7528\u6237[" + userName + "]\u5df2\u5b58\u5728,\u5f53\u524d\u6ce8\u518c\u6765\u6e90\u6807\u8bb0[" + targetCoApp + "],\u4e0e\u5df2\u6709\u6ce8\u518c\u6765\u6e90\u6807\u8bb0["
						+ user.getRegFrom() + "]\u4e0d\u5339\u914d,\u63a5\u6536\u65b9\u7528\u6237\u4fe1\u606f[User userName=" + user.getUserName()
						+ ",trueName=" + user.getTrueName()
						+ ",firstName=" + user.getFirstName()
						+ ",lastName=" + user.getLastName()
						+ ",mobile=" + user.getMobile()
						+ ",creditID" + user.getCreditID()
						+ ",telphone=" + user.getTel() +"]";
				log(userMsg, userName, "User", "\u5220\u9664", "\u6765\u6e90\u6807\u8bc6[" + targetCoApp + "]", -1, reason);
				fireFailedEvent(userMsg, targetCoApp, "\u5220\u9664", reason);
			}else{
			this.idsCtx.getUserManager().removeUserByName(userName);
			log(userMsg, userName, "User", "\u5220\u9664", "\u6765\u6e90\u6807\u8bc6[" + targetCoApp + "]", 0, "");
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuilder("delete user [").append(userName).append("] success. ").toString());
			}
			}
		} catch (Exception e) {
			reason = getAllMessage(e);
			log(userMsg, userName, "User", "\u5220\u9664", "\u6765\u6e90\u6807\u8bc6[" + targetCoApp + "]", -1, reason);
			fireFailedEvent(userMsg, targetCoApp, "\u5220\u9664", reason);
		}
		return afterDeleteUser(reason, userMsg, userName, targetCoApp);
	}

	/**
	 * Rebuilds a #-separated DN with every level after the first prefixed, always starting from
	 * EveryOne whatever the first element was. ('EveryOne#a#b', 'p') gives EveryOne#p_a#p_b, and a
	 * DN with one element or none gives just EveryOne.
	 */
	private String getNewGroupDN(String groupDN, String prefix) {
		String[] groupDNs = StringHelper.split(groupDN, "#");
		String newGroupDN = "EveryOne";
		if (groupDNs != null && groupDNs.length > 1) {// 第一个默认都是 EveryOne，所以从第二个开始
			for (int i = 1; i < groupDNs.length; i++) {
				newGroupDN = new StringBuilder(String.valueOf(newGroupDN)).append("#").append(prefix).append("_")
						.append(groupDNs[i]).toString();
			}
			return newGroupDN;
		}
		return newGroupDN;

	}

	/**
	 * Does the same rebuild for a /-separated full path whose segments are name#displayName, and
	 * drops the display names. ('EveryOne#All/10#Sales/11#East', 'p') gives EveryOne#p_10#p_11.
	 */
	private String getNewGroupDNwithFullPath(String allFullPath, String prefix) {
		String[] fullPaths = StringHelper.split(allFullPath, "/");
		String newGroupDN = "EveryOne";
		if (fullPaths != null && fullPaths.length > 1) {// 第一个默认都是 EveryOne，所以从第二个开始
			for (int i = 1; i < fullPaths.length; i++) {
				newGroupDN = new StringBuilder(String.valueOf(newGroupDN)).append("#").append(prefix).append("_")
						.append(StringHelper.split(fullPaths[i], "#")[0]).toString();
			}
			return newGroupDN;
		}
		return newGroupDN;

	}

	/**
	 * Veto hook for checkAllGroupsExistAndAdd; its after counterpart sets the result.
	 */
	protected abstract String beforeCheckAllGroupsExistAndAdd(String msg, boolean checkParent);

	protected abstract String afterCheckAllGroupsExistAndAdd(String reason, String msg, boolean checkParent);

	/**
	 * For each ;-separated path in the user message, creates the final group and any missing
	 * ancestors, and stops at the first failure.
	 */
	private String checkAllGroupsExistAndAdd(String msg, boolean checkParent) {
		String reason = beforeCheckAllGroupsExistAndAdd(msg, checkParent);
		if (StringHelper.isNotEmpty(reason)) {
			return reason;
		}
		// The prefix comes from configuration, not from TargetCoApp, so these names match what
		// buildGroupFromUser looks up.
		String sourceFromName = this.idsCtx.getGlobalConfigMgr()
				.getConfigValue("sys.synchronize.by.jms.source.from.name", "");
		String allGroupFullPath = extract(msg, "allGroupFullPaths");
		String[] allGroupFullPaths = StringHelper.split(allGroupFullPath, ";");
		if ((allGroupFullPaths != null) && (allGroupFullPaths.length > 0)) {
			/**
			 * ---------------------------------------------------------------
			 * ---------------------检查用户所属的每个组本身是否存在---------------
			 * ---------------------------------------------------------------
			 * -----
			 */
			for (int k = 0; k < allGroupFullPaths.length; k++) {
				Group group = null;
				try {
					String groupFullPath = allGroupFullPaths[k];
					String[] groupFullPaths = StringHelper.split(groupFullPath, "/");
					// The parent is read from the segment before this index, so the code needs at
					// least two segments per path.
					int groupDNLength = groupFullPaths.length - 1;

					String groupName = getNewGroupName(StringHelper.split(groupFullPaths[groupDNLength], "#")[0],
							sourceFromName);

					// An existing group is left untouched; only a missing group starts the
					// ancestor walk.
					group = this.idsCtx.getGroupManager().findGroupByName(groupName);
					/**
					 * ----------------------- 本机构不存在时，连同缺失的父机构一起添加
					 */
					if (null == group) {
						group = new Group();
						group.setGroupName(groupName);
						// The display name is the part after # in the last segment.
						group.setDisplayName(StringHelper.split(groupFullPaths[groupDNLength], "#")[1]);
						group.setGroupDN(getNewGroupDNwithFullPath(groupFullPath, sourceFromName));
						// The parent id is the prefixed name of the previous segment; EveryOne
						// stays unprefixed through getNewGroupName.
						String parentId = getNewGroupName(StringHelper.split(groupFullPaths[groupDNLength - 1], "#")[0],
								sourceFromName);
						group.setParentId(parentId);

						// Walks the path from the root, checking segment i-1 as an ancestor for
						// each i, so ancestors are created top-down. For
						// EveryOne#All/10#Sales/11#East with source p, it checks EveryOne and then
						// p_10, and p_11 is added after the loop.
						for (int i = 1; i < groupFullPaths.length; i++) {
							String parentGroupId = getNewGroupName(StringHelper.split(groupFullPaths[i - 1], "#")[0],
									sourceFromName);
							String parentGroupDisplayName = StringHelper.split(groupFullPaths[i - 1], "#")[1];

							if (StringHelper.isEmpty(parentGroupId) || "-1".equals(parentGroupId)) {
								continue;
							}
							Group parentGroup = this.idsCtx.getGroupManager().findGroupByName(parentGroupId);
							if (parentGroup == null) {
								parentGroup = new Group();
								parentGroup.setGroupName(parentGroupId);
								parentGroup.setDisplayName(parentGroupDisplayName);
								// The ancestor's path is cut from the group's path with '/' plus
								// the next segment as the end argument, then rewritten into a
								// prefixed DN.
								String parentGroupFullPath = StringHelper.substring(groupFullPath, "",
										new StringBuilder("/").append(groupFullPaths[i]).toString());
								parentGroup.setGroupDN(getNewGroupDNwithFullPath(parentGroupFullPath, sourceFromName));
								// First-level ancestors get the root marker -1. Deeper ones point
								// at the prefixed name two segments back.
								if (i <= 1) {
									parentGroup.setParentId("-1");
								} else {
									String preparentId = getNewGroupName(
											StringHelper.split(groupFullPaths[i - 2], "#")[0], sourceFromName);
									parentGroup.setParentId(preparentId);
								}
								this.idsCtx.getGroupManager().add(parentGroup);

							}
						}
						this.idsCtx.getGroupManager().add(group);
						log(msg, group.getGroupName(), "GROUP", "\u6dfb\u52a0", "\u6765\u6e90\u6807\u8bc6[" + sourceFromName + "]", 0, "");
					}
				} catch (IdMException e) {
					// Only IdMException is caught here. The first failing path ends the whole
					// method through the after hook, and the remaining paths are not processed.
					LOG.error("failed to add group [" + group + "].", e);
					reason = getAllMessage(e);
					log(msg, group.getGroupName(), "GROUP", "\u6dfb\u52a0", "\u6765\u6e90\u6807\u8bc6[" + sourceFromName + "]", -1, reason);
					return afterCheckAllGroupsExistAndAdd(reason, msg, checkParent);
				}

			}
		}
		// Reached after all paths are processed; reason still holds the before hook's value.
		return afterCheckAllGroupsExistAndAdd(reason, msg, checkParent);
	}

	/**
	 * Substring match, so any command containing delete counts; a null or empty command never
	 * matches.
	 */
	private boolean isDelete(String command) {
		if (!StringHelper.isEmpty(command) && command.contains("delete")) {
			return true;
		}
		return false;
	}

	/**
	 * Matches any command containing update, plus the exact names enableUser and disableUser.
	 */
	private boolean isUpdate(String command) {
		if (StringHelper.isEmpty(command)) {
			return false;
		}

		if (command.contains("update")) {
			return true;// 更新
		}

		if (("enableUser".equals(command)) || ("disableUser".equals(command))) {
			return true;// 更新
		}
		return false;
	}

	/**
	 * Substring match on insert; a null or empty command never matches.
	 */
	private boolean isInsert(String command) {
		if (!StringHelper.isEmpty(command) && command.contains("insert")) {
			return true;// 新增
		}
		return false;
	}

	/**
	 * Substring match on moveToGroup.
	 */
	private boolean isMoveToGroup(String command) {
		if (!StringHelper.isEmpty(command) && command.contains("moveToGroup")) {
			return true;
		}
		return false;
	}

	/**
	 * Substring match on removeFromGroup.
	 */
	private boolean isRemoveFromGroup(String command) {
		if (!StringHelper.isEmpty(command) && command.contains("removeFromGroup")) {
			return true;
		}
		return false;
	}

	/**
	 * Reads one key from a JSON message through JSONUtil. Any Throwable is logged and turned into
	 * an empty string, so a parse failure reaches the caller as an empty value, never as an
	 * exception.
	 */
	private String extract(String msg, String key) {
		try {
			String value = JSONUtil.getValue(msg, key);
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuilder("get value [").append(value).append("] from message [").append(msg)
						.append("] by key [").append(key).append("].").toString());
			}

			return value;
		} catch (Throwable t) {
			LOG.error(new StringBuilder("failed to get value from msg [").append(msg).append("] by key[").append(key)
					.append("]").toString(), t);
		}
		return "";
	}

	/**
	 * Reads a key the same way and returns prefix_value, so ('appA', sales) gives appA_sales.
	 * Unlike getNewGroupName, EveryOne is prefixed too. On failure the empty string is returned
	 * without the prefix.
	 */
	private String extract(String msg, String key, String prefix) {
		try {
			String value = JSONUtil.getValue(msg, key);
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuilder("get value [").append(value).append("] from message [").append(msg)
						.append("] by key [").append(key).append("].").toString());
			}
			return new StringBuilder(String.valueOf(prefix)).append("_").append(value).toString();
		} catch (Throwable t) {
			LOG.error(new StringBuilder("failed to get value from msg [").append(msg).append("] by key[").append(key)
					.append("]").toString(), t);
		}
		return "";
	}

	/**
	 * Veto hook for updateGroup; exist tells whether the group was found by name.
	 */
	protected abstract String beforeUpdateGroup(String groupMsg, String groupName, Group group, String targetCoApp,
			boolean exist);

	protected abstract String afterUpdateGroup(String reason, String groupMsg, String groupName, Group group,
			String targetCoApp, boolean exist);

	/**
	 * Adds the group when it was not found by name and updates it otherwise. Either outcome is
	 * logged, and the after hook sets the result.
	 */
	private String updateGroup(String groupMsg, String groupName, Group group, String targetCoApp, boolean exist) {
		String reason = beforeUpdateGroup(groupMsg, groupName, group, targetCoApp, exist);
		if (StringHelper.isNotEmpty(reason)) {
			return reason;
		}
		if (!exist) {
			try {
				this.idsCtx.getGroupManager().add(group);
				log(groupMsg, groupName, "GROUP", "\u6dfb\u52a0", "\u6765\u6e90\u6807\u8bc6[" + targetCoApp + "]", 0, "");
			} catch (Exception e) {
				reason = getAllMessage(e);
				log(groupMsg, groupName, "GROUP", "\u6dfb\u52a0", "\u6765\u6e90\u6807\u8bc6[" + targetCoApp + "]", -1, reason);
			}
		} else {
			try {
				this.idsCtx.getGroupManager().update(group);
				if (LOG.isDebugEnabled()) {
					LOG.debug(new StringBuilder(" group [").append(group).append("] is exist [").append(exist)
							.append("], so add or update group. ").toString());
				}
				log(groupMsg, groupName, "GROUP", "\u66f4\u65b0", "\u6765\u6e90\u6807\u8bc6[" + targetCoApp + "]", 0, "");
			} catch (Exception e) {
				reason = getAllMessage(e);
				log(groupMsg, groupName, "GROUP", "\u66f4\u65b0", "\u6765\u6e90\u6807\u8bc6[" + targetCoApp + "]", -1, reason);
			}
		}
		return afterUpdateGroup(reason, groupMsg, groupName, group, targetCoApp, exist);
	}

	/**
	 * Veto hook for deleteGroup; its after counterpart sets the result.
	 */
	protected abstract String beforeDeleteGroup(String groupMsg, String groupName, String targetCoApp);

	protected abstract String afterDeleteGroup(String reason, String groupMsg, String groupName, String targetCoApp);

	/**
	 * Deletes by the prefixed name through the group service. A failure keeps only the top-level
	 * exception message.
	 */
	private String deleteGroup(String groupMsg, String groupName, String targetCoApp) {
		String reason = beforeDeleteGroup(groupMsg, groupName, targetCoApp);
		if (StringHelper.isNotEmpty(reason)) {
			return reason;
		}
		try {
			this.idsCtx.getServiceContext().getGroupService().deleteGroup(groupName);
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuilder("delete group [").append(groupName).append("] success. ").toString());
			}
			log(groupMsg, groupName, "GROUP", "\u5220\u9664", "\u6765\u6e90\u6807\u8bc6[" + targetCoApp + "]", 0, "");
		} catch (Exception e) {
			log(groupMsg, groupName, "GROUP", "\u5220\u9664", "\u6765\u6e90\u6807\u8bc6[" + targetCoApp + "]", -1, e.getMessage());
			reason = e.getMessage();
		}
		return afterDeleteGroup(reason, groupMsg, groupName, targetCoApp);
	}

	/**
	 * Group commands use the same substring matching as user commands, checked in the order
	 * insert, update, delete. An unmatched command returns the empty string.
	 */
	@Override
	public String handleGroupAction(String msg) throws IdMException {
		String command = extract(msg, "Command");
		String groupMsg = extract(msg, "Group");
		String targetCoApp = extract(msg, "TargetCoApp");// 来源标识

		// For example, groupName sales sent with TargetCoApp appA becomes appA_sales.
		String groupName = extract(groupMsg, "groupName", targetCoApp);// 组名加上来源标识前缀

		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("groupMsg [").append(groupMsg).append("], command [").append(command)
					.append("], groupName [").append(groupName).append("]").toString());
		}
		if (isInsert(command)) {// 新增
			Group group = new Group();
			group.setGroupName(groupName);
			group = (Group) build(group, groupMsg, true, true);
			// An insert passes checkParent true, so inserting a group that already exists
			// overwrites it from the message.
			return checkGroupExistAndAdd(groupMsg, group, targetCoApp, true);
		}
		if (isUpdate(command)) {// 更新
			// An update looks up the group by its prefixed name. A missing group is built fresh
			// and then added instead of updated.
			Group group = this.idsCtx.getGroupManager().findGroupByName(groupName);
			boolean exist = true;
			if (group == null) {
				group = new Group();
				group.setGroupName(groupName);
				exist = false;
			}
			group = (Group) build(group, groupMsg, true, true);
			return updateGroup(groupMsg, groupName, group, targetCoApp, exist);
		}
		if (isDelete(command)) {// 删除
			return deleteGroup(groupMsg, groupName, targetCoApp);
		}
		LOG.info("command [" + command + "] in message [" + msg
				+ "] is not an add\u3001update\u3001delete command, do nothing and return .");
		return "";
	}

	/**
	 * Called after each system log entry written by log, with the same arguments.
	 */
	protected abstract void afterLog(String objMsg, String objName, String objType, String command, String commandDesc,
			int result, String err);

	/**
	 * Writes one system log entry per outcome, where result 0 means success and any other value
	 * failure. User entries use log type 9; GROUP entries use type 7 and take their object label
	 * from sys.group.rootName. The detail text is err, with null shown as the text null, followed
	 * by the message with its plain password masked.
	 */
	private void log(String objMsg, String objName, String objType, String command, String commandDesc, int result,
			String err) {
		String type = "\u7528\u6237";
		byte logType = 9;
		if ("GROUP".equals(objType)) {
			type = this.idsCtx.getGlobalConfigMgr().getConfigValue("sys.group.rootName", "\u673a\u6784");
			logType = 7;
		}
		this.idsCtx.getLogManager()
				.log("\u4ece\u6d88\u606f\u4e2d\u95f4\u4ef6\u4e2d\u8bfb\u53d6\u540c\u6b65" + command + "\u7684" + type + objName + (result == 0 ? "\u6210\u529f" : "\u5931\u8d25")
						+ "," + commandDesc, "SYSTEM", logType, "", "", result, "IDS", "",
						String.valueOf(err) + "\uff0c\u540c\u6b65\u4fe1\u606f\uff1a" + maskPwd(objMsg), LogUtil.getCaller());
		afterLog(objMsg, objName, objType, command, commandDesc, result, err);
	}

	/**
	 * Publishes a jmsSyncReceiveFail event carrying the user message, the sending application, the
	 * operation label, the reason and the current time. Only the user operations call it.
	 */
	private void fireFailedEvent(String userInfo, String targetCoApp, String operation, String reason) {
		// fire event
		EventContext event = this.idsCtx.getEventManager().createEventContext("jmsSyncReceiveFail");
		event.add("USERINFO", userInfo);
		event.add("TARGETCOAPP", targetCoApp);
		event.add("OPERATION", operation);
		event.add("REASON", reason);
		event.add("NOWTIME", new Date());
		this.idsCtx.getEventManager().fire(event);
	}

	/**
	 * Fills an object from msg: for groups the basic fields come first, then each enabled custom
	 * field of the object's class, read by field name. userId is never written, and encryptPasswd
	 * only on an add through setPwd. An empty metadata list returns the object with only the group
	 * basics applied, so a user is returned unchanged.
	 */
	private ICustomFieldBusinessObject build(ICustomFieldBusinessObject object, String msg, boolean isGroupRequest,
			boolean isAdd) throws IdMException {
		if (isGroupRequest) {
			Group group = (Group) object;
			group = buildBasicForGroup(group, msg);
			object = group;
		}

		List<CustomField> list = this.idsCtx.getCustomFieldMetaDataManager().listMetaData(object.getClass(), true,
				true);
		if ((list == null) || (list.size() == 0)) {
			return object;
		}
		for (CustomField field : list) {
			if (!field.isStatusEnable()) {
				continue;
			}
			String fieldName = field.getFieldName();
			if ("userId".equals(fieldName)) {
				continue;
			}
			if (("encryptPasswd".equals(fieldName))) {
				if (isAdd) {
					setPwd(object, field, msg);
				}
			} else {
				String value = extract(msg, fieldName);
				object.setProperty(field, value);
			}
		}
		return object;
	}

	/**
	 * Password precedence on an add: plainUserPwd first, else encryptedUserPwd stored as the
	 * field's raw value, else a random 8-character password from PasswordUtil. The object must be
	 * a User.
	 */
	private void setPwd(ICustomFieldBusinessObject object, CustomField field, String msg) {
		String plainUserPwd = extract(msg, "plainUserPwd");
		String encryptPasswd = extract(msg, "encryptedUserPwd");
		if (StringHelper.isNotEmpty(plainUserPwd)) {
			((User) object).setPasswd(plainUserPwd);
		} else if (StringHelper.isNotEmpty(encryptPasswd)) {
			((User) object).setProperty(field, encryptPasswd);
		} else {
			((User) object).setPasswd(PasswordUtil.getRandomPassword(8));
		}
	}

	/**
	 * Replaces every occurrence of the plain password text in msg with ******. Without a plain
	 * password, the message is returned unchanged.
	 */
	private String maskPwd(String msg) {
		String plainUserPwd = extract(msg, "plainUserPwd");
		if (msg == null || StringHelper.isEmpty(plainUserPwd)) {
			return msg;
		}
		return msg.replace(plainUserPwd, "******");
	}

	/**
	 * Copies the basic group fields from msg onto group, prefixing parentId and each DN level
	 * after the root with the configured source name. A null group is created and named from
	 * groupName with that prefix; a non-null group keeps its name.
	 */
	private Group buildBasicForGroup(Group group, String msg) {
		String sourceFromName = this.idsCtx.getGlobalConfigMgr()
				.getConfigValue("sys.synchronize.by.jms.source.from.name", "");
		String groupName = extract(msg, "groupName", sourceFromName);
		String desc = extract(msg, "groupDesc");
		String mail = extract(msg, "groupMail");
		String tel = extract(msg, "groupTel");
		String adminName = extract(msg, "groupAdminName");
		String displayName = extract(msg, "groupDisplayName");
		String parentId = extract(msg, "parentId");
		// For example, parentId 10 with source p becomes p_10, while EveryOne stays as it is,
		// matching getNewGroupName.
		if (!"EveryOne".equals(parentId)) {
			parentId = new StringBuilder(String.valueOf(sourceFromName)).append("_").append(parentId).toString();
		}
		String groupDN = extract(msg, "groupDN");
		String sourceBaseDN = extract(msg, "sourceBaseDN");
		String sourceFrom = extract(msg, "sourceFrom");
		groupDN = getNewGroupDN(groupDN, sourceFromName);// groupDN中EveryOne之后的各级都加上来源前缀
		if (group == null) {
			group = new Group();
			group.setGroupName(groupName);
		}
		// 除groupname外都进行设置
		group.setGroupDesc(desc);
		group.setGroupMail(mail);
		group.setGroupTel(tel);
		group.setGroupAdminName(adminName);
		group.setDisplayName(displayName);
		group.setParentId(parentId);
		group.setGroupDN(groupDN);
		group.setSourceBaseDN(sourceBaseDN);
		group.setSourceFrom(sourceFrom);
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("finish to build group [").append(group).append("] by msg [").append(msg)
					.append("].").toString());
		}
		return group;
	}

	/**
	 * Joins the message of t and of each cause, giving 'top, caused by:inner, caused by:root'. A
	 * null message appears as the text null.
	 */
	private String getAllMessage(Throwable t) {
		StringBuilder sb = new StringBuilder();
		sb.append(t.getMessage());
		while ((t = t.getCause()) != null) {
			sb.append(", caused by:").append(t.getMessage());
		}
		return sb.toString();
	}

	/**
	 * Stores the context and connection info; it must run before any handler, since the handlers
	 * all read idsCtx.
	 */
	@Override
	public void start(IDSContext idsCtx, ConnectionInfo connInfo) {
		this.idsCtx = idsCtx;
		this.connectionInfo = connInfo;
	}

}
