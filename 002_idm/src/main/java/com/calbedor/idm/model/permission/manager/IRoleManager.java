package com.calbedor.idm.model.permission.manager;

import com.calbedor.idm.exception.IdMException;

/**
 * 角色管理.
 */
public interface IRoleManager {

	/** 用户所有角色中最高(数值最小)的级别, 0为超级管理员; 没有角色时为-1 */
	int getMinRoleLevelOfUser(String userName) throws IdMException;
}
