/*
 * Decides which users may use which collaborating applications. It offers a yes/no check for one
 * user and lists of the applications a user or a group can or cannot reach. It also gives a paged
 * list of the users who can reach one application. It exposes the IAuthorityScopeService that
 * records the direct grants these checks read.
 */
package com.calbedor.idm.model.access;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * 访问控制: 不检查权限的应用(checkAuthority不为true)任何用户都可访问; 其余应用只有被直接授权的用户可访问,
 * 授权指定了IP时只能从该IP访问.
 */
public interface IAccessControlService {

	IAuthorityScopeService getAuthorityScopeService();

	/** 用户不能访问该应用时抛出AccessException */
	void accessCheck(String userName, String sourceName, String coAppName, String clientIP) throws IdMException;

	/** clientIP为空时不检查授权限定的IP */
	boolean canUserAccessCoApp(User user, CoApp coApp, String clientIP) throws IdMException;

	/**
	 * In AccessControlService this covers both open applications and directly granted ones.
	 */
	List<CoApp> getUserAccessedCoApps(String userName, String sourceName) throws IdMException;

	/** directly为true时只取直接授权的应用 */
	List<CoApp> getUserAccessedCoApps(String userName, String sourceName, boolean directly) throws IdMException;

	/** includeOpen: 含不检查权限的应用; includeAuthorized: 含直接授权的应用; coAppType不为空时只取该类型 */
	List<CoApp> getUserAccessedCoApps(User user, User operator, boolean includeOpen, boolean includeAuthorized,
			String coAppType) throws IdMException;

	/**
	 * The complement of the two-argument getUserAccessedCoApps, computed by the CoAppManager.
	 */
	List<CoApp> getUserUnAccessCoApps(String userName, String sourceName) throws IdMException;

	List<CoApp> getUsersAccessedCoApps(User user, String sourceName) throws IdMException;

	List<CoApp> getUsersAccessedCoApps(User user, String sourceName, String coAppType) throws IdMException;

	/** 不检查权限的应用和以该组织为关联组织的应用 */
	List<CoApp> getGroupAccessedCoApps(Group group) throws IdMException;

	/** 能访问应用coAppId的用户(User) */
	PagedList pagedUsersWhoCanAccessCoApp(int coAppId, int startPos, int maxResult) throws IdMException;
}
