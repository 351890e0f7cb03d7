/*
 * Contract for granting, revoking and listing the collaborating applications a user may manage.
 * Granting takes a user name, while revoking and listing take an already loaded User.
 */
package com.calbedor.idm.model.permission.service;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * 用户可管理的应用的分配.
 */
public interface IUserRoleService {

	void assignUserCoApps(String userName, String[] coAppNames) throws IdMException;

	void cancleUserCoApps(User user, String[] coAppNames) throws IdMException;

	/** 分配给用户管理的应用 */
	List<CoApp> listUserCoApps(User user) throws IdMException;
}
