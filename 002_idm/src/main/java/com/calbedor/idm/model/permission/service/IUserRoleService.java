package com.calbedor.idm.model.permission.service;

import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;

/**
 * 用户可管理的应用的分配.
 */
public interface IUserRoleService {

	void assignUserCoApps(String userName, String[] coAppNames) throws IdMException;

	void cancleUserCoApps(User user, String[] coAppNames) throws IdMException;
}
