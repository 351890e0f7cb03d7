/*
 * Decides console access from the role manager's lowest role level for the user and from group
 * administrator names. A path the access helper does not treat as a console path passes at once.
 * Otherwise a user at level 0 passes, and failing that, only the named group's administrator
 * passes. The named-permission checks reduce to the same level-0 test and use the permission name
 * only in the error log.
 */
package com.calbedor.idm.model.permission;

import com.calbedor.idm.admin.filter.IDSAccessHelper;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.permission.manager.IRoleManager;
import com.calbedor.idm.model.permission.manager.impl.RoleManager;
import com.calbedor.idm.model.permission.service.IRoleService;
import com.calbedor.idm.model.permission.service.impl.RoleService;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * 管理台权限: 管理台(/admin/)的页面和操作对超级管理员角色(级别0)开放, 组织的页面也对该组织的负责人开放, 其它页面对已登录用户开放.
 */
public class IPermissionServer {

	private static final Logger LOG = Logger.getLogger(IPermissionServer.class);

	private final IRoleManager roleManager;
	private final IRoleService roleService;

	private final IDSAccessHelper accessHelper = new IDSAccessHelper();

	private final IDSContext idsCtx;

	public IPermissionServer(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
		roleManager = new RoleManager(idsCtx);
		roleService = new RoleService(roleManager);
	}

	public IRoleManager getRoleManager() {
		return roleManager;
	}

	public IRoleService getRoleService() {
		return roleService;
	}

	/** 用户能否访问页面path(可限于组织groupName) */
	public boolean havePermission(String userName, String path, String groupName) {
		// The console-path test runs first, so non-console paths never reach the role lookup.
		if (!accessHelper.isIDSConsolePath(path) || isSuperAdmin(userName, path)) {
			return true;
		}
		return isGroupAdmin(userName, groupName);
	}

	/** 组织的负责人管理本组织 */
	private boolean isGroupAdmin(String userName, String groupName) {
		if (StringHelper.isEmpty(groupName)) {
			return false;
		}
		try {
			Group group = idsCtx.getGroupManager().findGroupByName(groupName);
			// A missing group or a lookup error denies access; the name comparison is
			// case-sensitive.
			return group != null && userName.equals(group.getGroupAdminName());
		} catch (IdMException e) {
			LOG.error("fail to find group[" + groupName + "]", e);
			return false;
		}
	}

	private boolean isSuperAdmin(String userName, String path) {
		try {
			// Only a minimum role level of exactly 0 passes; a lookup error is logged and denies
			// access.
			return roleManager.getMinRoleLevelOfUser(userName) == 0;
		} catch (IdMException e) {
			LOG.error("fail to check permission of user[" + userName + "] on " + path, e);
			return false;
		}
	}

	/** 用户是否有名为permissionName的操作权限 */
	public boolean havePermission(User user, String permissionName) {
		// A null user is denied before any role lookup.
		return user != null && isSuperAdmin(user.getUserName(), permissionName);
	}

	public boolean haveImportPermission(User user) {
		return havePermission(user, "导入用户");
	}

	public boolean haveExportPermission(User user) {
		return havePermission(user, "导出用户");
	}
}
