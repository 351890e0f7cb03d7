/*
 * Role queries by user name: the lowest role level held and whether any role is held at all.
 */
package com.calbedor.idm.model.permission.service;

import com.calbedor.idm.exception.IdMException;

/**
 * 角色服务.
 */
public interface IRoleService {

	int getMinRoleLevelOfUser(String userName) throws IdMException;

	boolean isUserHasRole(String userName) throws IdMException;
}
