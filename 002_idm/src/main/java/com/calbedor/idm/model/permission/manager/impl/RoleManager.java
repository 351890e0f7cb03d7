/*
 * Looks up the user through the context's user manager and maps the result to a role level: 0 only
 * when the user exists and is the built-in administrator, otherwise -1.
 */
package com.calbedor.idm.model.permission.manager.impl;

import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.permission.manager.IRoleManager;

/**
 * 角色管理: 角色数据只有内置管理员的超级管理员角色.
 */
public class RoleManager implements IRoleManager {

	private final IDSContext idsCtx;

	public RoleManager(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public int getMinRoleLevelOfUser(String userName) throws IdMException {
		User user = idsCtx.getUserManager().findByName(userName);
		// A name with no matching user also yields -1, so callers cannot tell an unknown user from
		// a user without a role.
		return user != null && user.isBuildAdmin() ? 0 : -1;
	}
}
