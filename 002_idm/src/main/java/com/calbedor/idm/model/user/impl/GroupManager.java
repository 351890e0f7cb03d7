/*
 * Group storage that sends each call to the LDAP accessor when the context supplies one, and to
 * the database accessor otherwise. The choice is made again on every call through the context. A
 * lookup with an empty name returns null without a query, which ends the ancestor walk at a group
 * whose parent id is empty. Deletion checks that the group exists and has no children before
 * anything is removed.
 */
package com.calbedor.idm.model.user.impl;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.ldap.LdapAccessor;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.UserGroupMapping;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.IGroupManager;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织保存在数据库中; 本地配置userStore=LDAP时保存在LDAP中.
 */
public class GroupManager implements IGroupManager {

	private final IDSContext idsCtx;

	public GroupManager(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	private IDBAccessor db() {
		return idsCtx.getDbAccessor();
	}

	private LdapAccessor ldap() {
		return idsCtx.getLdapAccessor();
	}

	public Group findGroupByName(String groupName) throws IdMException {
		return find("groupName", groupName);
	}

	public Group findGroupByGroupDisplayName(String displayName) throws IdMException {
		return find("displayName", displayName);
	}

	private Group find(String propName, String value) throws IdMException {
		if (StringHelper.isEmpty(value)) {
			return null;
		}
		return ldap() != null ? ldap().findGroup(propName, value) : db().findObj(Group.class, propName, value);
	}

	public List listGroups() throws IdMException {
		return ldap() != null ? ldap().listGroup() : db().list(Group.class);
	}

	public List listParentGroups(Group group) throws IdMException {
		List<Group> parents = new ArrayList<Group>();
		Group parent = findGroupByName(group.getParentId());
		// Walks up through parentId and inserts each ancestor at the front, so the root comes
		// first and the direct parent last. The walk stops when no parent is found or when a group
		// already in the list comes up again.
		while (parent != null && !parents.contains(parent)) {
			parents.add(0, parent);
			parent = findGroupByName(parent.getParentId());
		}
		return parents;
	}

	public List listSubGroups(Group group) throws IdMException {
		if (ldap() != null) {
			return ldap().findGroups("parentGroupName", group.getGroupName());
		}
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("parentGroupName", group.getGroupName());
		// Database children come back ordered by displayOrder, ascending. The LDAP branch adds no
		// ordering here.
		sf.addAscOrder("displayOrder");
		return db().findObjs(Group.class, sf);
	}

	public void add(Group group) throws IdMException {
		if (ldap() != null) {
			ldap().saveGroup(group);
		} else {
			db().save(group);
		}
	}

	public void update(Group group) throws IdMException {
		if (ldap() != null) {
			ldap().updateGroup(group);
		} else {
			db().update(group);
		}
	}

	public void delete(String groupName) throws IdMException {
		Group group = findGroupByName(groupName);
		if (group == null) {
			// -14 is the same error code used elsewhere for a user or operator that does not
			// exist.
			throw new IdMException(-14, "group [" + groupName + "] not exist");
		}
		// A group that has children is refused, so a subtree has to be deleted from the bottom up.
		if (!listSubGroups(group).isEmpty()) {
			throw new IdMException("组织[" + groupName + "]下有子组织, 不能删除!");
		}
		// In the LDAP branch only removeGroup is called, and the method returns before the
		// database steps.
		if (ldap() != null) {
			ldap().removeGroup(group);
			return;
		}
		// Membership rows are deleted before the group row, so none is left pointing at a group
		// that no longer exists.
		db().bulkDelete(UserGroupMapping.class, "groupName", "=", groupName);
		db().delete(group);
	}
}
