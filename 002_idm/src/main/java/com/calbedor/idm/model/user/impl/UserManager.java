/*
 * User storage that sends each operation to LDAP when the context has an LDAP accessor, and to the
 * database otherwise. Writes first hash any new plaintext password and stamp the times. Database
 * adds and removals also maintain group membership rows, and removals also delete application
 * account mappings. The root group, named EveryOne or left empty, stands for every user and never
 * gets a membership row.
 */
package com.calbedor.idm.model.user.impl;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.access.ldap.LdapAccessor;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserGroupMapping;
import com.calbedor.idm.data.bo.UserMapping;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.IUserManager;
import com.calbedor.idm.model.usersource.UserCreator;
import com.calbedor.idm.security.EncryptUtil;
import com.calbedor.idm.security.encrypt.ReversibleEncryptUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户保存在数据库中; 本地配置userStore=LDAP时保存在LDAP中. 用户所属组织见UserGroupMapping.
 */
public class UserManager implements IUserManager {

	private final IDSContext idsCtx;

	public UserManager(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	private IDBAccessor db() {
		return idsCtx.getDbAccessor();
	}

	private LdapAccessor ldap() {
		return idsCtx.getLdapAccessor();
	}

	private User find(String propName, Object value) throws IdMException {
		return ldap() != null ? ldap().findUser(propName, value) : db().findObj(User.class, propName, value);
	}

	public User findByName(String userName) throws IdMException {
		// An empty name returns null without querying the store.
		return StringHelper.isEmpty(userName) ? null : find("userName", userName);
	}

	public User findByName(String userName, String sourceName) throws IdMException {
		return findByName(UserCreator.createUserNameBaseSource(userName, sourceName));
	}

	public User findById(int userId) throws IdMException {
		return find("userId", userId);
	}

	public User findByCAStr(String caStr) throws IdMException {
		return StringHelper.isEmpty(caStr) ? null : find("caStr", caStr);
	}

	public List findByFilter(SearchFilter sf) throws IdMException {
		return ldap() != null ? ldap().findUsersByFilter(sf) : db().findObjs(User.class, sf);
	}

	public PagedList pagedUsers(SearchFilter sf) throws IdMException {
		return ldap() != null ? ldap().pagedUsersByFilter(sf) : db().pagedObjs(User.class, sf);
	}

	public List findUserByConvertUserName(String lowerCaseUserName) throws IdMException {
		if (ldap() != null) {
			return ldap().findUsers("userName", lowerCaseUserName);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userName", lowerCaseUserName);
		// The database query lowercases stored names before comparing, so the argument must
		// already be lowercase. The LDAP branch passes it to findUsers unchanged.
		List users = db().listHQLQuery("from User where lower(userName) = :userName", params);
		if (users == null) {
			throw new IdMException("fail to find users by " + lowerCaseUserName);
		}
		return users;
	}

	public String isUserExist(String userName, String sourceName, boolean caseSensitive) throws IdMException {
		String fullName = UserCreator.createUserNameBaseSource(userName, sourceName);
		// A case-sensitive check uses the exact lookup. Otherwise the full name, with null turned
		// aside by avoidNull, is lowercased, and any match found that way counts as existing.
		boolean exist = caseSensitive ? findByName(fullName) != null
				: !findUserByConvertUserName(StringHelper.avoidNull(fullName).toLowerCase()).isEmpty();
		return exist ? "user_name_exist" : "user_name_not_exist";
	}

	public int total() {
		// LDAP counts by loading every user and taking the size; the database uses a count query.
		return ldap() != null ? ldap().listUser().size() : db().totalByHQL("select count(*) from User");
	}

	public int totalByGroup(String groupName, String searchExpression) {
		StringBuilder hql = new StringBuilder("select count(*) from User where 1 = 1");
		Map<String, Object> params = new HashMap<String, Object>();
		// For a non-root group, only users with a membership row in that group are counted. A root
		// or empty group counts everyone.
		if (!isRootGroup(groupName)) {
			hql.append(" and userName in (select userName from UserGroupMapping where groupName = :groupName)");
			params.put("groupName", groupName);
		}
		if (StringHelper.isNotEmpty(searchExpression)) {
			// searchExpression is inserted into the HQL exactly as given, inside parentheses. For
			// example, "status = 1" gives "... and (status = 1)".
			hql.append(" and (").append(searchExpression).append(')');
		}
		return db().totalByHQL(hql.toString(), params);
	}

	/** 根组织EveryOne包含所有用户 */
	private static boolean isRootGroup(String groupName) {
		return StringHelper.isEmpty(groupName) || "EveryOne".equals(groupName);
	}

	/** 新设的明文密码存为不可逆的encryptPasswd和可逆的reversiblePasswd */
	private static void encryptPasswd(User user) {
		// Acts only when a plaintext password is set. An existing salt is reused; otherwise an
		// 8-character random salt is created, and the hash is computed with that salt.
		if (StringHelper.isNotEmpty(user.getPasswd())) {
			if (StringHelper.isEmpty(user.getSalt())) {
				user.setSalt(StringHelper.generateRandomCodeMixedNoXXS(8));
			}
			user.setEncryptPasswd(EncryptUtil.encrypt(user.getPasswd(), user.getSalt()));
			user.setReversiblePasswd(ReversibleEncryptUtil.encrypt(user.getPasswd()));
		}
	}

	public void addUser(User user, String groupName) throws IdMException {
		// An unknown group is rejected before any change is made. A root or empty group skips the
		// check.
		if (!isRootGroup(groupName) && idsCtx.getGroupManager().findGroupByName(groupName) == null) {
			throw new IdMException(-14, "组织[" + groupName + "]不存在!");
		}
		encryptPasswd(user);
		// A groupName already set on the user takes precedence over the argument.
		if (StringHelper.isEmpty(user.getGroupName())) {
			user.setGroupName(groupName);
		}
		long now = System.currentTimeMillis();
		user.setCreatedDateAsLong(now);
		user.setLastUpdatedTime(now);
		if (ldap() != null) {
			// LDAP中的用户条目建在所属组织之下: 未指定组织的用户归根组织EveryOne
			if (isRootGroup(user.getGroupName())) {
				user.setGroupName("EveryOne");
			}
			ldap().saveUser(user);
			return;
		}
		db().save(user);
		// The membership row uses the argument, not user.getGroupName(), and is skipped for the
		// root group.
		if (!isRootGroup(groupName)) {
			db().save(new UserGroupMapping(user.getUserName(), groupName));
		}
	}

	public void updateUser(User user) throws IdMException {
		encryptPasswd(user);
		user.setLastUpdatedTime(System.currentTimeMillis());
		if (ldap() != null) {
			ldap().updateUser(user);
		} else {
			db().update(user);
		}
	}

	public void updateAndNotifyCoApp(User user) throws IdMException {
		updateUser(user);
		// Sync runs only after the update has succeeded; if updateUser throws, no notification is
		// sent.
		idsCtx.getSynchronizationManager().onUpdateUser(user);
	}

	public void removeUserByName(String userName) throws IdMException {
		User user = findByName(userName);
		if (user == null) {
			throw new IdMException(-14, "user [" + userName + "] not exist");
		}
		if (ldap() != null) {
			ldap().removeUser(user);
			return;
		}
		// Membership rows and account mapping rows are deleted first, then the user row.
		db().bulkDelete(UserGroupMapping.class, "userName", "=", userName);
		db().bulkDelete(UserMapping.class, "userName", "=", userName);
		db().delete(user);
	}
}
