/*
 * Grants and revokes one user's access to one application by id. It reads those grants back as a
 * yes/no answer or as a list of applications. Each change names the operator responsible.
 */
package com.calbedor.idm.model.access;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.RequestContext;

import java.util.List;

/**
 * 用户对协作应用的直接授权(UserMapping.accessible)的维护.
 */
public interface IAuthorityScopeService {

	/** 授予用户访问应用coAppId的权限 */
	void enlargeUserAccess(String userName, String sourceName, int coAppId, String operator) throws IdMException;

	/**
	 * Same as the four-argument form, except that the request context is passed on to the change
	 * log entry.
	 */
	void enlargeUserAccess(String userName, String sourceName, int coAppId, String operator,
			RequestContext requestContext) throws IdMException;

	/** 取消用户访问应用coAppId的权限 */
	void reduceUserAccess(String userName, String sourceName, int coAppId, String operator) throws IdMException;

	void reduceUserAccess(String userName, String sourceName, int coAppId, String operator,
			RequestContext requestContext) throws IdMException;

	/** 用户是否被直接授予了访问该应用的权限 */
	boolean hasAccessAuthority(User user, CoApp coApp) throws IdMException;

	/** 直接授予用户访问权限的应用 */
	List<CoApp> getUserAuthorizedCoApps(User user) throws IdMException;
}
