/*
 * Contract for creating, updating, deleting and looking up groups, walking the group tree and
 * finding the groups a user belongs to. The group name serves as the group's id throughout.
 */
package com.calbedor.idm.model.service.group;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;

import java.util.List;
import java.util.Map;

/**
 * 组织服务: 组织的增删改查及组织树和用户所属组织的查询.
 */
public interface IGroupService {

	void addGroup(Group group) throws IdMException;

	/** 添加组织并返回其id(组织名) */
	String addGroupForRemoteAPI(Group group) throws IdMException;

	void updateGroup(Group group) throws IdMException;

	void deleteGroup(String groupName) throws IdMException;

	/** 按组织id(组织名)查找 */
	Group findGroupById(String groupName) throws IdMException;

	Group findGroup(String groupName, String sourceName) throws IdMException;

	Group findGroupByDisplayName(String displayName) throws IdMException;

	/** 按显示名路径查找, 如"EveryOne/研发部/一组" */
	Group findGroupByGroupDisplayNameDN(String groupDisplayNameDN) throws IdMException;

	/** 用户作为部门负责人所在的第一个组织 */
	Group getDefaultGroupByDirectGroupAdmin(User user) throws IdMException;

	/** 用户直属组织的id, 以";"分隔 */
	String getGroupIdsAsString(User user) throws IdMException;

	List<Group> listDirectGroupsByUser(User user) throws IdMException;

	List<Group> listSubGroupsOfNextLevel(String groupName) throws IdMException;

	/**
	 * startPos is an item offset and maxResult the page size; GroupService treats a non-positive
	 * maxResult as "all items from startPos".
	 */
	PagedList listSubGroupsOfAllLevel(Group group, int startPos, int maxResult) throws IdMException;

	/**
	 * Counts descendants at every depth; the group itself is not included.
	 */
	int totalSubGroupsOfAllLevel(String groupName) throws IdMException;

	/** 组织的全部属性(属性名到值) */
	Map popluateGroupProperties(Group group) throws IdMException;
}
