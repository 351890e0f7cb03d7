/*
 * Links a user to organisations by saving user-group mapping rows. It can clear the user's
 * existing links first, and it skips groups the user already belongs to by checking the user's
 * current group names.
 */
package com.calbedor.idm.model.user;

import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserGroupMapping;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户所属的组织(UserGroupMapping).
 */
public class UserGroupMappingManager {

	private final IDSContext idsCtx;

	public UserGroupMappingManager(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	/** 使用户属于groups中的各组织; replace时先取消用户的其它归属 */
	public void addGroupMappings(User user, Group[] groups, boolean replace) throws IdMException {
		String userName = user.getUserName();
		if (replace) {
			idsCtx.getDbAccessor().bulkDelete(UserGroupMapping.class, "userName", "=", userName);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userName", userName);
		// The current links are read after the optional delete, so with replace they start empty
		// and only the new groups remain.
		List groupNames = idsCtx.getDbAccessor().listHQLQuery(
				"select groupName from UserGroupMapping where userName = :userName", params);
		// A null result means the query failed, so it is raised as an error and not treated as "no
		// groups".
		if (groupNames == null) {
			throw new IdMException("fail to list the groups of user " + userName);
		}
		for (int i = 0; groups != null && i < groups.length; i++) {
			// Null entries, the root group and groups already linked are skipped. Adding each
			// saved name to the list keeps a group repeated in the array from being saved twice.
			if (groups[i] != null && !groups[i].isRootGroup() && !groupNames.contains(groups[i].getGroupName())) {
				idsCtx.getDbAccessor().save(new UserGroupMapping(userName, groups[i].getGroupName()));
				groupNames.add(groups[i].getGroupName());
			}
		}
	}
}
