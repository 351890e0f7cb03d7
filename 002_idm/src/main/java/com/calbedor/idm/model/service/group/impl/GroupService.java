/*
 * Manages groups through the context's group manager and keeps each group's level and display-name
 * path consistent with its parent. Add and update derive both values from the parent, and update
 * also recomputes every descendant. The root is the group named "EveryOne": it is the default
 * parent and cannot be deleted. Add, update and delete notify the synchronization manager after
 * the store changes. A user's direct groups are read through an HQL query on UserGroupMapping.
 */
package com.calbedor.idm.model.service.group.impl;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.service.group.IGroupService;
import com.calbedor.idm.model.user.IGroupManager;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 组织服务: 委托IGroupManager存取组织, 用户的直属组织取自用户与组织的映射.
 */
public class GroupService implements IGroupService {

	private static final Logger LOG = Logger.getLogger(GroupService.class);

	private final IDSContext idsCtx;

	public GroupService(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	/**
	 * Fetches the manager from the context on every call.
	 */
	private IGroupManager mgr() {
		return idsCtx.getGroupManager();
	}

	public void addGroup(Group group) throws IdMException {
		if (group == null || StringHelper.isEmpty(group.getGroupName())) {
			// Error codes used here: -6 for an empty name, -15 for a duplicate name, -14 for a
			// missing parent.
			throw new IdMException(-6, "组织名不能为空!");
		}
		if (mgr().findGroupByName(group.getGroupName()) != null) {
			throw new IdMException(-15, "组织[" + group.getGroupName() + "]已存在!");
		}
		if (StringHelper.isEmpty(group.getParentId())) {
			group.setParentId("EveryOne");
		}
		// Must run before add so the stored row already has its level and path; a missing parent
		// throws before anything is written.
		placeUnderParent(group);
		mgr().add(group);
		// Synchronization is notified only after the add has succeeded.
		idsCtx.getSynchronizationManager().onAddNewGroup(group);
		LOG.info("group [" + group.getGroupName() + "] added");
	}

	/** 按父组织计算组织的层级和显示名路径 */
	private void placeUnderParent(Group group) throws IdMException {
		// Example: a parent with level 2, path "EveryOne/R&D" and a child display name "Team1"
		// gives level 3 and path "EveryOne/R&D/Team1". A parent without a path contributes its
		// display name as the first segment.
		Group parent = mgr().findGroupByName(group.getParentId());
		if (parent == null) {
			throw new IdMException(-14, "父组织[" + group.getParentId() + "]不存在!");
		}
		group.setLevel(parent.getLevel() + 1);
		group.setGroupDisplayNameDN(parent.getGroupDisplayNameDN() == null ? parent.getDisplayName() + "/"
				+ group.getDisplayName() : parent.getGroupDisplayNameDN() + "/" + group.getDisplayName());
	}

	/** 远程API只给出显示名和父组织: 没有组织名时分配一个未用的, 返回新组织的组织名 */
	public String addGroupForRemoteAPI(Group group) throws IdMException {
		if (StringHelper.isEmpty(group.getGroupName())) {
			// Draws random names until the manager reports one as unused.
			do {
				group.setGroupName("group" + StringHelper.getRandomNumber(8));
			} while (mgr().findGroupByName(group.getGroupName()) != null);
		}
		addGroup(group);
		return group.getId();
	}

	public void updateGroup(Group group) throws IdMException {
		// The group is looked up by name; updating a group that does not exist throws -14.
		if (findGroupById(group.getGroupName()) == null) {
			throw new IdMException(-14, "组织[" + group.getGroupName() + "]不存在!");
		}
		// 子组织在更新前取出, 不允许组织移到自己或自己的子组织下, 再按新的父组织逐级重算层级和路径
		List<Group> subGroups = listAllSubGroups(group);
		// The root skips both the cycle check and the parent recomputation, so it keeps its own
		// level and path.
		if (!group.isRootGroup()) {
			// Example: moving A under its grandchild C is rejected because C is in subGroups;
			// naming A as its own parent is rejected by the first test.
			boolean underSelf = group.getGroupName().equals(group.getParentId());
			for (Group sub : subGroups) {
				underSelf = underSelf || sub.getGroupName().equals(group.getParentId());
			}
			if (underSelf) {
				throw new IdMException("组织不能移到自己或自己的子组织下!");
			}
			// Runs only after the cycle check has passed, so a rejected move changes nothing.
			placeUnderParent(group);
		}
		// The group is stored before its descendants, because placeUnderParent reads each parent's
		// path back from the manager.
		mgr().update(group);
		// subGroups is in breadth-first order, with every parent before its children, so each
		// descendant reads a parent path that has already been updated.
		for (Group sub : subGroups) {
			placeUnderParent(sub);
			mgr().update(sub);
		}
		idsCtx.getSynchronizationManager().onUpdateGroup(group);
	}

	public void deleteGroup(String groupName) throws IdMException {
		// The root is guarded by name before any lookup.
		if ("EveryOne".equals(groupName)) {
			throw new IdMException("根组织不能删除!");
		}
		// Fetched before the delete so synchronization receives the removed group's data; this is
		// null when no such group exists.
		Group group = findGroupById(groupName);
		mgr().delete(groupName);
		idsCtx.getSynchronizationManager().onDeleteGroup(group);
	}

	public Group findGroupById(String groupName) throws IdMException {
		return mgr().findGroupByName(groupName);
	}

	public Group findGroup(String groupName, String sourceName) throws IdMException {
		Group group = findGroupById(groupName);
		// A missing group yields null. An empty sourceName skips the source check; otherwise the
		// group is returned only if its source name matches.
		return group == null || StringHelper.isEmpty(sourceName) || sourceName.equals(group.getSourceName()) ? group
				: null;
	}

	public Group findGroupByDisplayName(String displayName) throws IdMException {
		return mgr().findGroupByGroupDisplayName(displayName);
	}

	public Group findGroupByGroupDisplayNameDN(String groupDisplayNameDN) throws IdMException {
		if (StringHelper.isEmpty(groupDisplayNameDN)) {
			return null;
		}
		// Tries the stored path first; the tree walk below is the fallback.
		Group group = idsCtx.getDbAccessor().findObj(Group.class, "groupDisplayNameDN", groupDisplayNameDN);
		if (group != null) {
			return group;
		}
		// 逐级按显示名在子组织中查找
		String[] names = StringHelper.splitAndTrim(groupDisplayNameDN, "/");
		group = findGroupById("EveryOne");
		for (int i = 0; group != null && i < names.length; i++) {
			// Example for "EveryOne/R&D/Team1": the first segment names the root and is skipped,
			// "R&D" is found among the root's children, then "Team1" among R&D's children. Any
			// segment that is not found sets group to null, which ends the loop and returns null.
			if (i == 0 && names[0].equals(group.getDisplayName())) {
				continue;
			}
			Group found = null;
			for (Object sub : mgr().listSubGroups(group)) {
				if (names[i].equals(((Group) sub).getDisplayName())) {
					found = (Group) sub;
					break;
				}
			}
			group = found;
		}
		return group;
	}

	public Group getDefaultGroupByDirectGroupAdmin(User user) throws IdMException {
		// Returns the group the accessor finds whose groupAdminName equals the user's name; a null
		// user gives null.
		return user == null ? null
				: idsCtx.getDbAccessor().findObj(Group.class, "groupAdminName", user.getUserName());
	}

	public String getGroupIdsAsString(User user) throws IdMException {
		StringBuilder sb = new StringBuilder();
		for (Group group : listDirectGroupsByUser(user)) {
			// The separator goes only between ids, so a user with no groups gets an empty string.
			if (sb.length() > 0) {
				sb.append(Group.MUTIL_GROUP_SEPERATOR);
			}
			sb.append(group.getId());
		}
		return sb.toString();
	}

	public List<Group> listDirectGroupsByUser(User user) throws IdMException {
		List<Group> groups = new ArrayList<Group>();
		if (user == null) {
			return groups;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userName", user.getUserName());
		// Group names with no matching group are skipped without error.
		List names = idsCtx.getDbAccessor().listHQLQuery(
				"select groupName from UserGroupMapping where userName = :userName", params);
		for (int i = 0; names != null && i < names.size(); i++) {
			Group group = findGroupById((String) names.get(i));
			if (group != null) {
				groups.add(group);
			}
		}
		return groups;
	}

	public List<Group> listSubGroupsOfNextLevel(String groupName) throws IdMException {
		Group group = findGroupById(groupName);
		if (group == null) {
			throw new IdMException("组织为空, 无法获取其下一层级的子组织");
		}
		// Copies the manager's result into a new list.
		return new ArrayList<Group>(mgr().listSubGroups(group));
	}

	/**
	 * Breadth-first walk: the list grows while it is iterated and size() is re-read on each pass,
	 * so every appended subgroup is expanded in turn. The starting group is not included, and a
	 * null group gives an empty list.
	 */
	private List<Group> listAllSubGroups(Group group) throws IdMException {
		List<Group> all = new ArrayList<Group>();
		if (group == null) {
			return all;
		}
		all.addAll(mgr().listSubGroups(group));
		for (int i = 0; i < all.size(); i++) {
			all.addAll(mgr().listSubGroups(all.get(i)));
		}
		return all;
	}

	public PagedList listSubGroupsOfAllLevel(Group group, int startPos, int maxResult) throws IdMException {
		List<Group> all = listAllSubGroups(group);
		// Example: 40 descendants with startPos 25 and maxResult 10 give items 25 to 34 and page
		// index 2 (from / maxResult). A maxResult of 0 or less gives page index 0 and all items
		// from `from` onward.
		int from = Math.min(Math.max(startPos, 0), all.size());
		int to = maxResult <= 0 ? all.size() : Math.min(from + maxResult, all.size());
		// The slice is copied so the PagedList does not hold a view of the working list.
		return new PagedList(maxResult <= 0 ? 0 : from / maxResult, maxResult, all.size(),
				new ArrayList<Group>(all.subList(from, to)));
	}

	public int totalSubGroupsOfAllLevel(String groupName) throws IdMException {
		// An unknown group name yields 0, because listAllSubGroups returns an empty list for null.
		return listAllSubGroups(findGroupById(groupName)).size();
	}

	/** 组织的标识及基本信息(SSOGroup读取的名称), 再加各属性的值 */
	public Map popluateGroupProperties(Group group) throws IdMException {
		// Fixed keys are written first. A custom field whose name equals a fixed key overwrites
		// that key's value, and null values are stored as empty text.
		Map<String, String> props = new HashMap<String, String>();
		props.put("groupId", group.getId());
		props.put("groupDisplayName", StringHelper.avoidNull(group.getDisplayName()));
		props.put("parentId", StringHelper.avoidNull(group.getParentId()));
		props.put("groupCode", StringHelper.avoidNull(group.getGroupCode()));
		props.put("groupDesc", StringHelper.avoidNull(group.getGroupDesc()));
		props.put("sourceName", StringHelper.avoidNull(group.getSourceName()));
		for (CustomField field : idsCtx.getCustomFieldMetaDataManager().listMetaData(Group.class, true, true)) {
			String value = group.getProperty(field);
			props.put(field.getFieldName(), value == null ? "" : value);
		}
		return props;
	}
}
