/*
 * Keeps manageable applications per user as user-to-application assignments in the injected
 * assignment manager, resolving names and ids through the context's application manager. Granting
 * and revoking both run the names through findCoApps before the assignment manager is called.
 */
package com.calbedor.idm.model.permission.service.impl;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserCoAppAssignment;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.permission.manager.IUserCoAppAssignmentManager;
import com.calbedor.idm.model.permission.service.IUserRoleService;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户可管理的应用: 存为用户与应用的分配(UserCoAppAssignment).
 */
public class UserRoleService implements IUserRoleService {

	private final IDSContext idsCtx;
	private final IUserCoAppAssignmentManager assignmentManager;

	public UserRoleService(IDSContext idsCtx, IUserCoAppAssignmentManager assignmentManager) {
		this.idsCtx = idsCtx;
		this.assignmentManager = assignmentManager;
	}

	public void assignUserCoApps(String userName, String[] coAppNames) throws IdMException {
		User user = idsCtx.getUserManager().findByName(userName);
		if (user == null) {
			throw new IdMException("用户[" + userName + "]不存在");
		}
		// findCoApps throws on the first unknown name, so one bad application name aborts the call
		// before any application is assigned.
		assignmentManager.assign(user, findCoApps(coAppNames));
	}

	public void cancleUserCoApps(User user, String[] coAppNames) throws IdMException {
		// Uses the same resolution as granting: an unknown name throws before any removal happens,
		// and the User is passed through as given.
		for (CoApp coApp : findCoApps(coAppNames)) {
			assignmentManager.remove(user, coApp);
		}
	}

	public List<CoApp> listUserCoApps(User user) throws IdMException {
		List<CoApp> coApps = new ArrayList<CoApp>();
		for (UserCoAppAssignment assignment : assignmentManager.listAllAssignments(user)) {
			CoApp coApp = idsCtx.getCoAppManager().findCoAppById(assignment.getCoAppId());
			// Assignments whose application id no longer resolves are skipped, so the list can be
			// shorter than the number of assignments.
			if (coApp != null) {
				coApps.add(coApp);
			}
		}
		return coApps;
	}

	/** 应用名对应的应用; 有不存在的应用时抛出异常 */
	private List<CoApp> findCoApps(String[] coAppNames) throws IdMException {
		List<CoApp> coApps = new ArrayList<CoApp>();
		// A null array behaves like an empty one and yields an empty list.
		for (int i = 0; coAppNames != null && i < coAppNames.length; i++) {
			CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(coAppNames[i]);
			if (coApp == null) {
				throw new IdMException("应用[" + coAppNames[i] + "]不存在");
			}
			coApps.add(coApp);
		}
		return coApps;
	}
}
