/*
 * Business layer over the user manager covering lookups, role checks, and adding, updating and
 * deleting users with validation. It also handles group membership, activation and reset codes,
 * password changes, profile completeness and proxy account mappings. Group membership lives in
 * UserGroupMapping rows; addToGroups never writes one for EveryOne, and searches treat EveryOne as
 * all users. Codes are Confirm objects created by the confirm manager, sent out by notify as a
 * NotifyEvent and consumed by activate. Changes reach cooperating applications through
 * updateAndNotifyCoApp or the synchronization manager, and most writes end with an operation log
 * entry through log.
 */
package com.calbedor.idm.model.service.user.impl;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.AccountMapping;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.Confirm;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserGroupMapping;
import com.calbedor.idm.data.service.HQL;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.event.EventContext;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.exception.ValidateFailException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.service.user.IUserService;
import com.calbedor.idm.model.user.IUserManager;
import com.calbedor.idm.model.usersource.UserCreator;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.ValidateItems;
import com.calbedor.idm.security.EncryptUtil;
import com.calbedor.idm.security.MD5Encryption;
import com.calbedor.idm.util.ArrayUtil;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 用户业务服务: 用户管理器之上的校验、组织归属、激活码、口令重置、日志及对协作应用的通知.
 * 用户与组织的归属存于UserGroupMapping(根组织EveryOne包含所有用户), 激活码存于Confirm.
 */
public class UserService implements IUserService, IContextModule {

	private static final Logger LOG = Logger.getLogger(UserService.class);

	private static final String ROOT_GROUP = "EveryOne";

	/**
	 * Success code returned by sendActivateCode and activateUser.
	 */
	private static final String OK = "200";

	private final IDSContext idsCtx;

	public UserService(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	/**
	 * start and stop do no work; the context arrives through the constructor instead.
	 */
	public void start(IDSContext idsCtx) throws IdMException {
	}

	public void stop() {
	}

	public String getConsoleName() {
		return "UserService";
	}

	/**
	 * Resolved from the context on each call rather than held in a field.
	 */
	private IUserManager um() {
		return idsCtx.getUserManager();
	}

	private IDBAccessor db() {
		return idsCtx.getDbAccessor();
	}

	//============================================
	// 查找
	//============================================

	public User findByName(String userName, String sourceName) throws IdMException {
		return um().findByName(userName, sourceName);
	}

	/**
	 * A null operator or a super admin sees any user found. Anyone else sees the user only when
	 * one of the operator's groups, or one of its sub-groups, is among the user's mapped groups.
	 * For example, an operator in A sees a user in A's sub-group B. A user with no mapping rows,
	 * or an operator without groups, yields null.
	 */
	public User findByNameAndFilter(String userName, String sourceName, User operator) throws IdMException {
		User user = findByName(userName, sourceName);
		if (user == null || operator == null || isSuperAdmin(operator)) {
			return user;
		}
		// 非超级管理员只能看到自己所属组织(含下级组织)中的用户
		List<String> userGroups = groupNamesOf(user.getUserName());
		for (String groupName : groupNamesOf(operator.getUserName())) {
			for (String name : withSubGroups(groupName, true)) {
				if (userGroups.contains(name)) {
					return user;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public List<User> findByFilter(SearchFilter sf) throws IdMException {
		return um().findByFilter(sf);
	}

	public User getUser(String attrName, String attrValue) throws IdMException {
		// A page of one row from offset 0, so only the first match is fetched.
		SearchFilter sf = SearchFilter.newSearchFilter(0, 1);
		sf.addEqCondition(attrName, attrValue);
		List<User> users = findByFilter(sf);
		return users == null || users.isEmpty() ? null : users.get(0);
	}

	public boolean isUserExists(String userName) throws IdMException {
		// An empty name is answered false without a lookup.
		return !StringHelper.isEmpty(userName) && um().findByName(userName, null) != null;
	}

	//============================================
	// 角色
	//============================================

	public boolean isSuperAdmin(User user) throws IdMException {
		// A user is a super admin if it is the built-in admin or holds a role of minimum level 0.
		return user != null && (user.isBuildAdmin() || roleLevel(user.getUserName()) == 0);
	}

	public boolean isSuperAdmin(String userName) throws IdMException {
		return isSuperAdmin(findByName(userName, null));
	}

	/** 角色级别越小越高, 0为超级管理员; 没有角色的用户最低 */
	private int roleLevel(String userName) throws IdMException {
		int level = idsCtx.getPermissionServer().getRoleManager().getMinRoleLevelOfUser(userName);
		// A negative level means no role and maps to Integer.MAX_VALUE, so such users rank below
		// every real role.
		return level < 0 ? Integer.MAX_VALUE : level;
	}

	public int compareUserRoleLevel(String userName, String otherUserName) throws IdMException {
		// Returns 1 when userName ranks higher (smaller level), -1 when lower and 0 when equal.
		// For example, levels 0 and 3 give signum(3 - 0) = 1.
		return Long.signum((long) roleLevel(otherUserName) - roleLevel(userName));
	}

	//============================================
	// 添加/修改/删除
	//============================================

	public void addUser(User operator, CustomFieldOperationType opType, User user, String groupName,
			RequestContext rc) throws IdMException {
		addUserAndReturn(operator, opType, user, groupName, null, rc);
	}

	public User addUserAndReturn(User operator, CustomFieldOperationType opType, User user, String groupName,
			CoApp coApp, RequestContext rc) throws IdMException {
		// The name, duplicate and validation checks all run before anything is stored, so a
		// failing user leaves nothing behind; the duplicate check is scoped to the user's source
		// name.
		if (StringHelper.isEmpty(user.getUserName())) {
			throw new IdMException(7001, "用户名不能为空!");
		}
		if (um().findByName(user.getUserName(), user.getSourceName()) != null) {
			throw new IdMException(7001, "用户[" + user.getUserName() + "]已存在!");
		}
		validate(user);
		if (coApp != null && StringHelper.isEmpty(user.getRegCoApp())) {
			user.setRegCoApp(coApp.getCoAppName());
		}
		if (rc != null && StringHelper.isEmpty(user.getRegIP())) {
			user.setRegIP(rc.getClientIP());
		}
		// The plain password is read before storing. Its MD5 digest is then recorded, flagged as
		// set by another when operator is not the same object as user; registration passes the
		// user itself, so the flag is false there.
		String pwd = user.getPasswd();
		um().addUser(user, StringHelper.isEmpty(groupName) ? ROOT_GROUP : groupName);
		if (!StringHelper.isEmpty(pwd)) {
			idsCtx.getUserPasswordManager().add(user, new MD5Encryption().encrypt(pwd), operator != user);
		}
		// Synchronization is notified only after the user and its password record are stored.
		idsCtx.getSynchronizationManager().onAddNewUser(user);
		log("添加用户[" + user.getUserName() + "]", operator == null ? null : operator.getUserName(),
				coApp == null ? null : coApp.getCoAppName(), rc);
		return user;
	}

	public void addUserAndNotify(User user, String groupId, String operatorName, String coAppName)
			throws IdMException {
		addUserAndNotify(user, groupId, operatorName, coAppName, null);
	}

	public void addUserAndNotify(User user, String groupId, String operatorName, String coAppName,
			RequestContext rc) throws IdMException {
		// groupId is looked up as a group name; an unknown one fails with -14 before any user is
		// added.
		String groupName = ROOT_GROUP;
		if (!StringHelper.isEmpty(groupId)) {
			Group group = idsCtx.getGroupManager().findGroupByName(groupId);
			if (group == null) {
				throw new IdMException(-14, "组织不存在，无法添加用户: [" + groupId + "]");
			}
			groupName = group.getGroupName();
		}
		// A fresh admin user object carries only the operator name, so it is never the same object
		// as user and the password counts as set by another.
		User operator = UserCreator.createNewAdminUser();
		operator.setUserName(operatorName);
		// When coAppName finds no app, coApp is null: no registration app is set and the log names
		// no app.
		addUserAndReturn(operator, CustomFieldOperationType.OPERATION_TYPE_API_WRITE, user, groupName,
				idsCtx.getCoAppManager().findCoAppByName(coAppName), rc);
	}

	/** 校验必填属性及属性的校验器; 不通过时抛出7001 */
	private void validate(User user) throws IdMException {
		// All checks are collected first and run in one pass, so the thrown ValidateFailException
		// carries every message at once.
		ValidateItems items = new ValidateItems();
		for (CustomField field : listFields()) {
			String value = user.getProperty(field);
			// The not-null rule applies only to fields that are not system-written.
			if (field.isNotNull() && !field.isSystemWrite()) {
				items.addItem(new ValidateItem("validator_notNull", field.getFieldName(), field.getDisplayName(), value));
			}
			// Field validators run only on non-empty values, so an empty optional field passes.
			if (!StringHelper.isEmpty(field.getValidatorType()) && !StringHelper.isEmpty(value)) {
				idsCtx.getServiceContext().getCustomFieldService().addValidateItemByMetaData(items, field, value, user);
			}
		}
		// Password rules apply only when a plain password is set on the user.
		if (!StringHelper.isEmpty(user.getPasswd())) {
			items.addItem(new ValidateItem("validator_password", "userPwd", "密码", user.getPasswd(), user));
		}
		ActionMessages messages = idsCtx.getServiceContext().getValidateService().validate(items);
		if (!messages.isEmpty()) {
			throw new ValidateFailException(7001, messages.getMessageString(), messages);
		}
	}

	/**
	 * Enabled fields among the basic and extended user metadata. This list is shared by
	 * validation, property export, completeness and the integrity check.
	 */
	private List<CustomField> listFields() throws IdMException {
		List<CustomField> fields = new ArrayList<CustomField>();
		for (CustomField field : idsCtx.getCustomFieldMetaDataManager().listMetaData(User.class, true, true)) {
			if (field.isStatusEnable()) {
				fields.add(field);
			}
		}
		return fields;
	}

	public boolean updateUser(User user) throws IdMException {
		return updateUser(user, null);
	}

	public boolean updateUser(User user, RequestContext rc) throws IdMException {
		// This path runs no validation, unlike updateUserAndFilter; the operator and app for the
		// log come from rc.
		um().updateAndNotifyCoApp(user);
		log("修改用户[" + user.getUserName() + "]", rc == null ? null : rc.getUserName(),
				rc == null ? null : rc.getCoAppName(), rc);
		return true;
	}

	public boolean updateUserAndFilter(User user, RequestContext rc, String coAppName) throws IdMException {
		// No operator is passed, so the logged operator name falls back to rc.
		return updateUserAndFilter(user, null, idsCtx.getCoAppManager().findCoAppByName(coAppName), rc);
	}

	/** 协作应用不可写的属性恢复为originUser中的值后再更新 */
	public boolean updateUserAndFilter(User originUser, User user, String coAppName) throws IdMException {
		CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(coAppName);
		// For an unknown app, no field is reset and the user is updated as given.
		if (coApp != null) {
			List<String> writable = new ArrayList<String>();
			for (CustomField field : idsCtx.getUserGatewayManager().listAllAllowed(coApp,
					CustomFieldOperationType.OPERATION_TYPE_API_WRITE, true, true)) {
				writable.add(field.getFieldName());
			}
			for (CustomField field : listFields()) {
				// Fields outside the app's API_WRITE list get originUser's values back. For
				// example, an app allowed only email cannot change mobile.
				if (!writable.contains(field.getFieldName())) {
					user.setProperty(field, originUser.getProperty(field));
				}
			}
		}
		// Both operator and rc are null here, so the log carries no operator name.
		return updateUserAndFilter(user, null, coApp, null);
	}

	/** 校验后更新用户并通知协作应用 */
	public boolean updateUserAndFilter(User user, User operator, CoApp coApp, RequestContext rc)
			throws IdMException {
		validate(user);
		um().updateAndNotifyCoApp(user);
		// The operator name is taken from operator, then from rc, otherwise null.
		String operatorName = operator != null ? operator.getUserName() : rc == null ? null : rc.getUserName();
		log("修改用户[" + user.getUserName() + "]", operatorName, coApp == null ? null : coApp.getCoAppName(), rc);
		return true;
	}

	public boolean deleteUser(String userName, CoApp coApp, RequestContext rc) throws IdMException {
		return deleteUser(userName, coApp, true, rc);
	}

	public boolean deleteUser(String userName, CoApp coApp, boolean notifyCoApps, RequestContext rc)
			throws IdMException {
		// A missing user returns false rather than failing; the built-in admin is refused with -4
		// before anything is removed.
		User user = findByName(userName, null);
		if (user == null) {
			return false;
		}
		if (user.isBuildAdmin()) {
			throw new IdMException(-4, "不能删除系统内置管理员!");
		}
		um().removeUserByName(user.getUserName());
		// With notifyCoApps false, the user is removed without the synchronization notice.
		if (notifyCoApps) {
			idsCtx.getSynchronizationManager().onDeleteUser(user);
		}
		log("删除用户[" + userName + "]", rc == null ? null : rc.getUserName(),
				coApp == null ? null : coApp.getCoAppName(), rc);
		return true;
	}

	//============================================
	// 组织
	//============================================

	public void assignUserToGroup(User user, Group group, CoApp coApp, String operatorName, String sourceName)
			throws IdMException {
		// Takes the plain add path (null command); coApp is not used, and the log gets no IP or
		// session.
		assignUserToGroup(null, user, group, sourceName, operatorName, null, null);
	}

	public void assignUserToGroup(String command, User user, Group group, String sourceName, String operatorName,
			String operatorIP, String ssoSessionId) throws IdMException {
		String userName = user.getUserName();
		// removeFromGroup drops only this group, and moveToGroup drops all other groups before
		// adding this one. Any other command, including null, just adds the group.
		if ("removeFromGroup".equals(command)) {
			removeFromGroups(user, Arrays.asList(group.getGroupName()));
		} else {
			if ("moveToGroup".equals(command)) {
				List<String> others = groupNamesOf(userName);
				// The target is kept out of the removal list, so a user already in it is not
				// removed and re-added.
				others.remove(group.getGroupName());
				removeFromGroups(user, others);
			}
			addToGroups(user, Arrays.asList(group.getGroupName()));
		}
		// The command text goes into the log message as is; null gives an empty string.
		idsCtx.getLogManager().log("用户[" + userName + "]" + (command == null ? "" : command) + "组织["
				+ group.getGroupName() + "]", operatorName, (byte) 2, operatorIP, ssoSessionId, 0, "ids", null, null);
	}

	public void changeGroupsForUser(String userName, String[] beforeGroupNames, String[] currentGroupNames,
			CoApp coApp, String operatorName, String operatorIP, String ssoSessionId) throws IdMException {
		changeGroupsForUser(userName, beforeGroupNames, currentGroupNames, coApp, operatorName, operatorIP,
				ssoSessionId, null);
	}

	/** 移出before中有而current中没有的组织, 加入current中有而before中没有的组织 */
	public void changeGroupsForUser(String userName, String[] beforeGroupNames, String[] currentGroupNames,
			CoApp coApp, String operatorName, String operatorIP, String ssoSessionId, RequestContext rc)
			throws IdMException {
		User user = findByName(userName, null);
		if (user == null) {
			throw new IdMException(-14, "用户[" + userName + "]不存在!");
		}
		// Null arrays become empty lists, and the asList views are copied before removeAll because
		// they are fixed size. Example: before [A, B] and current [B, C] give removed [A] and
		// added [C]; B is untouched.
		List<String> before = beforeGroupNames == null ? new ArrayList<String>() : Arrays.asList(beforeGroupNames);
		List<String> current = currentGroupNames == null ? new ArrayList<String>()
				: Arrays.asList(currentGroupNames);
		List<String> removed = new ArrayList<String>(before);
		removed.removeAll(current);
		List<String> added = new ArrayList<String>(current);
		added.removeAll(before);
		removeFromGroups(user, removed);
		addToGroups(user, added);
		idsCtx.getLogManager().log("修改用户[" + userName + "]的组织: 移出" + removed + ", 加入" + added, operatorName,
				(byte) 2, operatorIP, ssoSessionId, 0, coApp == null ? "ids" : coApp.getCoAppName(), null, null);
	}

	/**
	 * Names are processed in order; an unknown name throws -14 after earlier names in the list
	 * have already been saved.
	 */
	private void addToGroups(User user, List<String> groupNames) throws IdMException {
		List<String> present = groupNamesOf(user.getUserName());
		for (String groupName : groupNames) {
			Group group = idsCtx.getGroupManager().findGroupByName(groupName);
			if (group == null) {
				throw new IdMException(-14, "组织[" + groupName + "]不存在!");
			}
			// EveryOne and memberships held before this call are skipped: no row is written and no
			// event is fired for them.
			if (!ROOT_GROUP.equals(groupName) && !present.contains(groupName)) {
				db().save(new UserGroupMapping(user.getUserName(), groupName));
				idsCtx.getSynchronizationManager().onAddUserToGroup(user, group);
			}
		}
	}

	private void removeFromGroups(User user, List<String> groupNames) throws IdMException {
		for (String groupName : groupNames) {
			SearchFilter sf = new SearchFilter();
			sf.addEqCondition("userName", user.getUserName());
			sf.addEqCondition("groupName", groupName);
			// The removal event fires only when a row was actually deleted, so removing a
			// non-member is silent.
			if (db().bulkDelete(UserGroupMapping.class, sf) > 0) {
				Group group = idsCtx.getGroupManager().findGroupByName(groupName);
				if (group != null) {
					idsCtx.getSynchronizationManager().onRemoveUserFromGroup(user, group);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private List<String> groupNamesOf(String userName) {
		return new ArrayList<String>(db().listHQLQuery(
				new HQL().append("select groupName from UserGroupMapping where userName = ").putAndAppend("userName",
						userName)));
	}

	/** 组织本身, allSubGroups时另加各级下级组织的组织名 */
	private List<String> withSubGroups(String groupName, boolean allSubGroups) throws IdMException {
		List<String> names = new ArrayList<String>();
		names.add(groupName);
		// A breadth-first walk: the list grows while it is scanned, and the contains check keeps
		// shared or repeated sub-groups from being added twice. With allSubGroups false, only the
		// group itself is returned. Example: A with sub-group B, which has sub-group C, gives [A,
		// B, C].
		for (int i = 0; allSubGroups && i < names.size(); i++) {
			Group group = idsCtx.getGroupManager().findGroupByName(names.get(i));
			// An unknown group keeps its name in the list but contributes no sub-groups.
			if (group == null) {
				continue;
			}
			for (Object sub : idsCtx.getGroupManager().listSubGroups(group)) {
				String name = ((Group) sub).getGroupName();
				if (!names.contains(name)) {
					names.add(name);
				}
			}
		}
		return names;
	}

	public PagedList pagedUsersOfThisGroup(String groupName, int startPos, int maxResult) throws IdMException {
		return searchUsersOfGroup(groupName, false, null, false, startPos, maxResult);
	}

	/** 非超级管理员操作者只能看到自己所属组织(含下级组织)中的用户, 同findByNameAndFilter */
	public PagedList pagedUsersOfThisGroupAndAllSubGroups(String groupName, boolean allSubGroups, int startPos,
			int maxResult, User operator) throws IdMException {
		// A null scope means no restriction; a non-admin operator with no groups gets an empty
		// scope, which appendGroups turns into in ('').
		List<String> scope = null;
		if (operator != null && !isSuperAdmin(operator)) {
			scope = new ArrayList<String>();
			for (String operatorGroup : groupNamesOf(operator.getUserName())) {
				scope.addAll(withSubGroups(operatorGroup, true));
			}
		}
		return searchUsersOfGroup(groupName, false, null, allSubGroups, startPos, maxResult, scope);
	}

	public PagedList searchUsersOfGroup(String groupName, boolean likeSearch, Map params, boolean allSubGroups,
			int startPos, int maxResult) throws IdMException {
		return searchUsersOfGroup(groupName, likeSearch, params, allSubGroups, startPos, maxResult, null);
	}

	/** scope不为null时只查其中组织的用户 */
	private PagedList searchUsersOfGroup(String groupName, boolean likeSearch, Map params, boolean allSubGroups,
			int startPos, int maxResult, List<String> scope) throws IdMException {
		// The 1 = 1 condition lets every later condition start with "and".
		HQL hql = new HQL().append("from User u where 1 = 1");
		// An empty group name or EveryOne adds no group condition, so all users match.
		if (!StringHelper.isEmpty(groupName) && !ROOT_GROUP.equals(groupName)) {
			appendGroups(hql, withSubGroups(groupName, allSubGroups));
		}
		if (scope != null) {
			// The scope is a second, separate in-clause, so a user must be both in the searched
			// groups and in the scope.
			appendGroups(hql, scope);
		}
		if (params != null) {
			for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				String name = (String) entry.getKey();
				// Only keys made of word characters are used, since keys are appended to the query
				// text as property names; empty values are skipped.
				if (!name.matches("\\w+") || StringHelper.isEmpty((String) entry.getValue())) {
					continue;
				}
				String value = (String) entry.getValue();
				// likeSearch wraps the value as %value%, which gives a contains match.
				hql.append(" and u.").append(name).append(likeSearch ? " like " : " = ")
						.putAndAppend(name, likeSearch ? "%" + value + "%" : value);
			}
		}
		// Ordering by userId keeps page boundaries stable between calls.
		return db().pagedHQLQuery(hql.append(" order by u.userId"), startPos, maxResult);
	}

	private static void appendGroups(HQL hql, List<String> names) {
		hql.append(" and u.userName in (select m.userName from UserGroupMapping m where m.groupName in (");
		for (int i = 0; i < names.size(); i++) {
			hql.append(i == 0 ? "" : ", ").putAndAppend("groupName", names.get(i));
		}
		// An empty list yields in ('') rather than an empty in-list.
		hql.append(names.isEmpty() ? "''))" : "))");
	}

	//============================================
	// 属性
	//============================================

	public Map popluateUserProperties(User user, String coAppName, CustomFieldOperationType opType) {
		return popluateUserProperties(user, null, coAppName, opType);
	}

	/**
	 * Without a known app, all enabled fields are exported; with one, only the fields the app may
	 * use for opType. Null values are left out.
	 */
	public Map popluateUserProperties(User user, Group group, String coAppName, CustomFieldOperationType opType) {
		Map<String, String> props = new LinkedHashMap<String, String>();
		try {
			CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(coAppName);
			List<CustomField> fields = coApp == null ? listFields()
					: idsCtx.getUserGatewayManager().listAllAllowed(coApp, opType, true, true);
			for (CustomField field : fields) {
				String value = user.getProperty(field);
				if (value != null) {
					props.put(field.getFieldName(), value);
				}
			}
			// userGroupInfos has the form name:displayOrder joined by ';', for example "A:1;B:3";
			// groups that no longer exist are left out.
			StringBuilder groupInfos = new StringBuilder();
			for (String groupName : groupNamesOf(user.getUserName())) {
				Group g = idsCtx.getGroupManager().findGroupByName(groupName);
				if (g != null) {
					groupInfos.append(groupInfos.length() == 0 ? "" : ";").append(groupName).append(':')
							.append(g.getDisplayOrder());
				}
			}
			props.put("userGroupInfos", groupInfos.toString());
		} catch (IdMException e) {
			// On a lookup failure the map keeps what was added so far, and the lines below still
			// add userName, sourceName and the group keys.
			LOG.error("fail to read properties of user [" + user + "] for coApp [" + coAppName + "]", e);
		}
		// The fixed keys are written after the fields, so they overwrite a field of the same name.
		props.put("userName", user.getUserName());
		if (user.getSourceName() != null) {
			props.put("sourceName", user.getSourceName());
		}
		if (group != null) {
			props.put("groupName", group.getGroupName());
			props.put("groupDisplayName", StringHelper.avoidNull(group.getDisplayName()));
		}
		return props;
	}

	public String[] makeResponseBody(String loginUserName, int loginBy, String coUserName, String coAppName,
			String coSessionId, String sourceName) throws IdMException {
		// Returns null when the user is not found in that source.
		User user = findByName(loginUserName, sourceName);
		if (user == null) {
			LOG.warn("user [" + loginUserName + "] of source [" + sourceName + "] not exist");
			return null;
		}
		Map props = popluateUserProperties(user, coAppName, CustomFieldOperationType.OPERATION_TYPE_API_READ);
		if (!StringHelper.isEmpty(coUserName)) {
			props.put("coUserName", coUserName);
		}
		props.put("loginBy", String.valueOf(loginBy));
		// The first element is coSessionId, followed by one key:value string per property in map
		// insertion order, for example ["s1", "userName:u1", "loginBy:2"].
		List<String> body = new ArrayList<String>();
		body.add(coSessionId);
		for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			body.add(entry.getKey() + ":" + entry.getValue());
		}
		return body.toArray(new String[body.size()]);
	}

	//============================================
	// 激活与密码
	//============================================

	public String sendActivateCode(User user, String attrName, String attrValue, int confirmType,
			String templateName) throws IdMException {
		if (user == null) {
			throw new IdMException(-14, "用户不存在!");
		}
		// An empty attrValue is filled from the user's own property of that name; it is null when
		// no such field exists.
		if (StringHelper.isEmpty(attrValue)) {
			attrValue = attrValueOf(user, attrName);
		}
		notify(user, idsCtx.getConfirmManager().createConfirm(user, attrName, attrValue, confirmType), templateName);
		// Returns OK on every normal exit; failures surface as exceptions.
		return OK;
	}

	private String attrValueOf(User user, String attrName) throws IdMException {
		CustomField field = idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(User.class, attrName);
		return field == null ? null : user.getProperty(field);
	}

	/** 触发通知事件, 由事件的模板把激活码发给用户 */
	private void notify(User user, Confirm confirm, String templateName) throws IdMException {
		// ACTIVECODE and VERIFYCODE carry the same code, so a template may use either name.
		EventContext ctx = new EventContext("NotifyEvent");
		ctx.add("USER", user);
		ctx.add("USERNAME", user.getUserName());
		ctx.add("ATTRNAME", confirm.getAttrName());
		ctx.add("ACTIVECODE", confirm.getCode());
		ctx.add("VERIFYCODE", confirm.getCode());
		ctx.add("CREATEDTIME", DateUtil.timeMillisToString(confirm.getCreatedTime(), "yyyy-MM-dd HH:mm:ss"));
		ctx.add("EXPIREDTIME", DateUtil.timeMillisToString(confirm.getExpiryTime(), "yyyy-MM-dd HH:mm:ss"));
		ctx.add("NOWTIME", DateUtil.getCurrentDateTime());
		if (!StringHelper.isEmpty(templateName)) {
			ctx.setTemplateName(templateName);
		}
		// The user alone is the receiver of the event.
		ctx.setReceivers(new User[] { user });
		idsCtx.fire(ctx);
	}

	/** 未过期且与条件相符的最新激活码, 没有时为null */
	@SuppressWarnings("unchecked")
	private Confirm findConfirm(String userName, String attrName, String attrValue, String code)
			throws IdMException {
		// Without a code there is no lookup, and the result is null.
		if (StringHelper.isEmpty(code)) {
			return null;
		}
		SearchFilter sf = SearchFilter.newSearchFilter(0, 1);
		sf.addEqCondition("attrName", attrName);
		sf.addEqCondition("code", code);
		// Only unexpired codes match. A null userName or attrValue drops that condition, and the
		// newest code by createdTime wins.
		sf.addCondition(">", "expiryTime", System.currentTimeMillis());
		if (userName != null) {
			sf.addEqCondition("userName", userName);
		}
		if (attrValue != null) {
			sf.addEqCondition("attrValue", attrValue);
		}
		sf.addDescOrder("createdTime");
		List<Confirm> confirms = db().findObjs(Confirm.class, sf);
		return confirms == null || confirms.isEmpty() ? null : confirms.get(0);
	}

	private void activate(User user, Confirm confirm) throws IdMException {
		List<String> attrs = new ArrayList<String>(Arrays.asList(StringHelper.avoidNull(user.getConfirmedAttrs())
				.split("&")));
		// Splitting an empty string gives [""], which is removed so the joined result has no
		// leading &. For example, "" plus email gives "email", and "mobile" plus email gives
		// "mobile&email".
		attrs.remove("");
		if (!attrs.contains(confirm.getAttrName())) {
			attrs.add(confirm.getAttrName());
		}
		user.setConfirmedAttrs(ArrayUtil.toString(attrs, "&"));
		// Sets both the activation status and actived to true and stamps the activation time.
		user.setActivateStatus(true);
		user.setActived(true);
		user.setLastActivedTime(System.currentTimeMillis());
		um().updateAndNotifyCoApp(user);
		// The code is deleted after the user update, so each code works once.
		db().delete(confirm);
	}

	public String activateUser(User user, String attrName, String activationCode) throws IdMException {
		if (user == null) {
			throw new IdMException(-14, "用户不存在!");
		}
		Confirm confirm = findConfirm(user.getUserName(), attrName, null, activationCode);
		if (confirm == null) {
			// A wrong or expired code returns "-4" instead of throwing, unlike activateUserAttr.
			return "-4";
		}
		activate(user, confirm);
		return OK;
	}

	public void activateUserAttr(String attrName, String attrValue, int confirmType, String activationCode)
			throws IdMException {
		Confirm confirm = findConfirm(null, attrName, attrValue, activationCode);
		// The code must also match confirmType. Without a user name, the lookup goes by attribute
		// name, value and code.
		if (confirm == null || confirm.getType() != confirmType) {
			throw new IdMException(-4, "激活码[" + activationCode + "]错误或已过期!");
		}
		User user = findByName(confirm.getUserName(), null);
		if (user == null) {
			// 注册前的验证码: 还没有用户, 只消耗验证码
			db().delete(confirm);
			return;
		}
		activate(user, confirm);
	}

	/** 生成口令重置的验证码, 触发申请重置密码事件并以通知事件发给用户 */
	public void applyResetPassword(User user, String attrName, RequestContext rc) throws IdMException {
		// The code is created with type 0 for the user's current value of attrName, which is null
		// when that field is not defined.
		Confirm confirm = idsCtx.getConfirmManager().createConfirm(user, attrName, attrValueOf(user, attrName), 0);
		EventContext ctx = new EventContext("AfterResetPasswordApply");
		ctx.add("USER", user);
		ctx.add("USERNAME", user.getUserName());
		ctx.add("CREATEDDATE", DateUtil.timeMillisToString(confirm.getCreatedTime(), "yyyy-MM-dd HH:mm:ss"));
		ctx.add("VERIFYCODE", confirm.getCode());
		idsCtx.fire(ctx);
		// Two events fire, AfterResetPasswordApply and then the NotifyEvent carrying the code; the
		// log names the user as its own operator.
		notify(user, confirm, null);
		log("用户[" + user.getUserName() + "]申请重置密码", user.getUserName(), rc == null ? null : rc.getCoAppName(), rc);
	}

	public ActionMessages checkPassword(RequestContext rc, String userName, String password, String ensurePassword)
			throws IdMException {
		ActionMessages messages = new ActionMessages();
		// A mismatch adds a message but validation still runs, so all problems come back together.
		if (!StringHelper.avoidNull(password).equals(ensurePassword)) {
			messages.addActionMessage(new ActionMessage("userPwd", "", "两次输入的密码不一致!"));
		}
		ValidateItems items = new ValidateItems();
		// The user passed to the validator may be null when no such user exists.
		items.addItem(new ValidateItem("validator_password", "userPwd", "密码", password, findByName(userName, null)));
		messages.addActionMessages(idsCtx.getServiceContext().getValidateService().validate(items));
		return messages;
	}

	public boolean resetPwd(RequestContext rc, User operator, String coAppName, User user, String newPwd,
			String ensurePwd) throws IdMException {
		// Empty or mismatched input throws -6, while a recently used password returns false, so
		// callers must handle both outcomes.
		if (StringHelper.isEmpty(newPwd) || !newPwd.equals(ensurePwd)) {
			throw new IdMException(-6, "新密码为空或两次输入的密码不一致!");
		}
		// This is a reference comparison: only the very same User object counts as a self-service
		// reset.
		boolean byAdmin = operator != user;
		if (idsCtx.getUserPasswordManager().hasRepeat(user, newPwd, 0)) {
			LOG.info("new password of user [" + user.getUserName() + "] repeats a recent one");
			return false;
		}
		// A salt of 8 random characters is created once and kept for later resets.
		if (StringHelper.isEmpty(user.getSalt())) {
			user.setSalt(StringHelper.generateRandomCodeMixedNoXXS(8));
		}
		user.setEncryptPasswd(EncryptUtil.encrypt(newPwd, user.getSalt()));
		user.setPasswd(newPwd);
		user.setPasswordResetTimes(user.getPasswordResetTimes() + 1);
		// Resetting the error counter makes getPasswordErrorTimesToday read 0 afterwards.
		user.setErrorPasswordCounter(0);
		um().updateAndNotifyCoApp(user);
		// The password history receives the MD5 digest only after the user is saved.
		idsCtx.getUserPasswordManager().add(user, new MD5Encryption().encrypt(newPwd), byAdmin);
		log("重置用户[" + user.getUserName() + "]的密码", operator == null ? null : operator.getUserName(), coAppName, rc);
		return true;
	}

	/** 当天(lastErrorPasswordDate为yyyy-MM-dd的今天)输错口令的次数 */
	public int getPasswordErrorTimesToday(String userName) {
		User user;
		try {
			user = findByName(userName, null);
		} catch (IdMException e) {
			LOG.error("fail to find user [" + userName + "]", e);
			return 0;
		}
		// A counter dated on an earlier day reads 0 without being reset. For example, errors dated
		// yesterday are ignored today.
		if (user == null || !DateUtil.getCurrentDateTime("yyyy-MM-dd").equals(user.getLastErrorPasswordDate())) {
			return 0;
		}
		return user.getErrorPasswordCounter();
	}

	//============================================
	// 资料完整度
	//============================================

	/** 已填写的启用属性占全部启用属性的百分比 */
	public int calculateUserIntegrity(User user) throws IdMException {
		List<CustomField> fields = listFields();
		// No enabled fields gives 0, which avoids dividing by zero.
		if (fields.isEmpty()) {
			return 0;
		}
		int filled = 0;
		for (CustomField field : fields) {
			if (!StringHelper.isEmpty(user.getProperty(field))) {
				filled++;
			}
		}
		// Integer division rounds down: 7 filled out of 9 fields gives 700 / 9 = 77.
		return filled * 100 / fields.size();
	}

	/** 重新计算所有用户的完整度, 存入属性integrity */
	public void calculateAllIntegrity(User operator, RequestContext rc) throws IdMException {
		// Fails with -14 before any user is touched when the integrity attribute is not defined.
		CustomField integrity = idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(User.class, "integrity");
		if (integrity == null) {
			throw new IdMException(-14, "用户属性[integrity]不存在!");
		}
		int total = 0;
		// Users are read in pages of 100, and a short page ends the loop. 250 users read pages 0,
		// 100 and 200 and stop at 50 items, while exactly 200 users need a third, empty page.
		for (int start = 0;; start += 100) {
			List items = um().pagedUsers(SearchFilter.newSearchFilter(start, 100)).getItems();
			for (Object item : items) {
				User user = (User) item;
				user.setProperty(integrity, String.valueOf(calculateUserIntegrity(user)));
				// Uses updateUser rather than updateAndNotifyCoApp for this bulk write.
				um().updateUser(user);
			}
			total += items.size();
			if (items.size() < 100) {
				break;
			}
		}
		log("计算了" + total + "个用户的完整度", operator == null ? null : operator.getUserName(), null, rc);
	}

	/** 必填属性及协作应用用户模板中要求非空的属性里, 用户没有填写的 */
	public List<CustomField> checkIntegrity(User user, CoApp coApp) throws IdMException {
		// rules maps field names to the app template's rule entries. A field is required when its
		// metadata is not-null or its rule has notNull set to "true".
		Map<String, Map<String, String>> rules = coApp == null || coApp.getUserTemplate() == null ? null
				: coApp.getUserTemplate().getUserPropertiesRule();
		List<CustomField> empty = new ArrayList<CustomField>();
		for (CustomField field : listFields()) {
			Map<String, String> rule = rules == null ? null : rules.get(field.getFieldName());
			boolean required = field.isNotNull() || (rule != null && "true".equals(rule.get("notNull")));
			if (required && StringHelper.isEmpty(user.getProperty(field))) {
				empty.add(field);
			}
		}
		return empty;
	}

	//============================================
	// 代理账号映射
	//============================================

	/** 新的默认绑定账号取代该用户在该代理应用上原来的默认绑定账号 */
	public void addAccountMapping(AccountMapping accountMapping) throws IdMException {
		// Old defaults for the same user and proxy app are cleared before saving, so the new
		// mapping becomes the default.
		if (accountMapping.isDefaultBindedUser()) {
			for (AccountMapping old : idsCtx.getAccountMappingManager().list(
					accountMappingFilter(accountMapping.getUserName(), accountMapping.getProxyAppId()))) {
				old.setDefaultBindedUser(false);
				idsCtx.getAccountMappingManager().updateAccountMapping(old);
			}
		}
		db().save(accountMapping);
	}

	public AccountMapping getDefaultAccountMappingByUserNameAndProxyAppName(String userName, String proxyAppName)
			throws IdMException {
		CoApp proxyApp = idsCtx.getCoAppManager().findCoAppByName(proxyAppName);
		if (proxyApp == null) {
			return null;
		}
		List<AccountMapping> mappings = idsCtx.getAccountMappingManager().list(
				accountMappingFilter(userName, proxyApp.getCoAppId()));
		// Returns the first default mapping, or null when the proxy app or a default mapping is
		// missing.
		return mappings == null || mappings.isEmpty() ? null : mappings.get(0);
	}

	/**
	 * Matches only rows marked as the default binding.
	 */
	private static SearchFilter accountMappingFilter(String userName, int proxyAppId) {
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("userName", userName);
		sf.addEqCondition("proxyAppId", proxyAppId);
		sf.addEqCondition("defaultBindedUser", Boolean.TRUE);
		return sf;
	}

	private void log(String msg, String operatorName, String coAppName, RequestContext rc) {
		// Without a request context the shorter log call is used; otherwise rc is passed along.
		if (rc == null) {
			idsCtx.getLogManager().log(msg, operatorName, (byte) 2, coAppName, 0, null);
		} else {
			idsCtx.getLogManager().log(msg, operatorName, (byte) 2, coAppName, 0, null, null, rc);
		}
	}
}
