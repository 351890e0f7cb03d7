/*
 * Contract for user business operations. It covers lookup and filtered search, creation with group
 * placement and co-app notification, update, deletion, group membership changes, paged listing of
 * group members, attribute export to co-apps, activation codes, password checks and resets,
 * profile integrity and account mappings. Many operations take an acting operator, a
 * CustomFieldOperationType, a co-app or a RequestContext to identify who acts and in what setting.
 * Several come as overload pairs that differ only by such an argument.
 */
package com.calbedor.idm.model.service.user;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.AccountMapping;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.util.RequestContext;

import java.util.List;
import java.util.Map;

/**
 * 用户业务服务: 在用户管理器之上完成校验、组织归属、激活、口令重置、日志及向协作应用的通知.
 */
public interface IUserService {

	User findByName(String userName, String sourceName) throws IdMException;

	/** 按用户名查找, 只返回操作者可管理的用户, 否则为null */
	User findByNameAndFilter(String userName, String sourceName, User operator) throws IdMException;

	/**
	 * Returns every user matching the filter, with no paging.
	 */
	List<User> findByFilter(SearchFilter sf) throws IdMException;

	/** 属性attrName等于attrValue的用户, 没有时为null */
	User getUser(String attrName, String attrValue) throws IdMException;

	boolean isUserExists(String userName) throws IdMException;

	boolean isSuperAdmin(User user) throws IdMException;

	/**
	 * The same check as the User overload, keyed by user name.
	 */
	boolean isSuperAdmin(String userName) throws IdMException;

	/** 大于等于0表示userName的角色不低于otherUserName的角色 */
	int compareUserRoleLevel(String userName, String otherUserName) throws IdMException;

	void addUser(User operator, CustomFieldOperationType opType, User user, String groupName, RequestContext rc)
			throws IdMException;

	/**
	 * Like addUser, but also takes the co-app involved and returns the stored user.
	 */
	User addUserAndReturn(User operator, CustomFieldOperationType opType, User user, String groupName, CoApp coApp,
			RequestContext rc) throws IdMException;

	/**
	 * Overload without a RequestContext; the next one takes one explicitly.
	 */
	void addUserAndNotify(User user, String groupId, String operatorName, String coAppName) throws IdMException;

	void addUserAndNotify(User user, String groupId, String operatorName, String coAppName, RequestContext rc)
			throws IdMException;

	boolean updateUser(User user) throws IdMException;

	boolean updateUser(User user, RequestContext rc) throws IdMException;

	boolean updateUserAndFilter(User user, RequestContext rc, String coAppName) throws IdMException;

	boolean updateUserAndFilter(User originUser, User user, String coAppName) throws IdMException;

	boolean updateUserAndFilter(User user, User operator, CoApp coApp, RequestContext rc) throws IdMException;

	boolean deleteUser(String userName, CoApp coApp, RequestContext rc) throws IdMException;

	/** notifyCoApps为false时不通知协作应用(如从未同步出去的待审核用户) */
	boolean deleteUser(String userName, CoApp coApp, boolean notifyCoApps, RequestContext rc) throws IdMException;

	/**
	 * Adds the user to a single group for the given source; the command-based overload also covers
	 * removing and moving.
	 */
	void assignUserToGroup(User user, Group group, CoApp coApp, String operatorName, String sourceName)
			throws IdMException;

	/** command: removeFromGroup 移出该组织, moveToGroup 只属于该组织, 其它为加入该组织 */
	void assignUserToGroup(String command, User user, Group group, String sourceName, String operatorName,
			String operatorIP, String ssoSessionId) throws IdMException;

	/**
	 * Takes the user's group names before and after the change as two arrays, along with the
	 * operator's name, IP and SSO session id.
	 */
	void changeGroupsForUser(String userName, String[] beforeGroupNames, String[] currentGroupNames, CoApp coApp,
			String operatorName, String operatorIP, String ssoSessionId) throws IdMException;

	void changeGroupsForUser(String userName, String[] beforeGroupNames, String[] currentGroupNames, CoApp coApp,
			String operatorName, String operatorIP, String ssoSessionId, RequestContext rc) throws IdMException;

	/**
	 * startPos is an item offset and maxResult the page size.
	 */
	PagedList pagedUsersOfThisGroup(String groupName, int startPos, int maxResult) throws IdMException;

	/**
	 * With allSubGroups the scope extends to members of every descendant group, as
	 * UserSearchService does for group scopes.
	 */
	PagedList pagedUsersOfThisGroupAndAllSubGroups(String groupName, boolean allSubGroups, int startPos,
			int maxResult, User operator) throws IdMException;

	/** params: 属性名到属性值, likeSearch时按包含匹配 */
	PagedList searchUsersOfGroup(String groupName, boolean likeSearch, Map params, boolean allSubGroups,
			int startPos, int maxResult) throws IdMException;

	/** 协作应用可按操作类型读取的用户属性, 另含userGroupInfos(组织名:顺序;...) */
	Map popluateUserProperties(User user, String coAppName, CustomFieldOperationType opType);

	/**
	 * Same as the overload without a group, with the group supplied explicitly.
	 */
	Map popluateUserProperties(User user, Group group, String coAppName, CustomFieldOperationType opType);

	/** 首项为协作应用会话id, 其后为"属性名:值"; 用户不存在时为null */
	String[] makeResponseBody(String loginUserName, int loginBy, String coUserName, String coAppName,
			String coSessionId, String sourceName) throws IdMException;

	/** 返回"200"表示已发送 */
	String sendActivateCode(User user, String attrName, String attrValue, int confirmType, String templateName)
			throws IdMException;

	/** 返回"200"表示激活码正确且属性已激活 */
	String activateUser(User user, String attrName, String activationCode) throws IdMException;

	/**
	 * Works from an attribute value and activation code, without a User object.
	 */
	void activateUserAttr(String attrName, String attrValue, int confirmType, String activationCode)
			throws IdMException;

	void applyResetPassword(User user, String attrName, RequestContext rc) throws IdMException;

	ActionMessages checkPassword(RequestContext rc, String userName, String password, String ensurePassword)
			throws IdMException;

	/** 口令与近几次重复或不能写口令时返回false */
	boolean resetPwd(RequestContext rc, User operator, String coAppName, User user, String newPwd,
			String ensurePwd) throws IdMException;

	/**
	 * Declares no checked exception, unlike most methods here.
	 */
	int getPasswordErrorTimesToday(String userName);

	/** 用户档案完整度(0-100) */
	int calculateUserIntegrity(User user) throws IdMException;

	/**
	 * Recomputes the integrity value for all users, acting as the given operator.
	 */
	void calculateAllIntegrity(User operator, RequestContext rc) throws IdMException;

	/** 协作应用要求必填而用户未填的属性 */
	List<CustomField> checkIntegrity(User user, CoApp coApp) throws IdMException;

	void addAccountMapping(AccountMapping accountMapping) throws IdMException;

	/**
	 * Looks up a user's default mapping for one proxy application.
	 */
	AccountMapping getDefaultAccountMappingByUserNameAndProxyAppName(String userName, String proxyAppName)
			throws IdMException;
}
