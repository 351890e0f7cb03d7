/*
 * Forwards level lookups to the injected IRoleManager and derives role membership from that same
 * level, so both methods always agree.
 */
package com.calbedor.idm.model.permission.service.impl;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.permission.manager.IRoleManager;
import com.calbedor.idm.model.permission.service.IRoleService;

/**
 * 角色服务, 基于角色管理.
 */
public class RoleService implements IRoleService {

	private final IRoleManager roleManager;

	public RoleService(IRoleManager roleManager) {
		this.roleManager = roleManager;
	}

	public int getMinRoleLevelOfUser(String userName) throws IdMException {
		return roleManager.getMinRoleLevelOfUser(userName);
	}

	public boolean isUserHasRole(String userName) throws IdMException {
		// Any level of 0 or above counts as holding a role; the manager's -1 for no role or an
		// unknown user gives false.
		return getMinRoleLevelOfUser(userName) >= 0;
	}
}
