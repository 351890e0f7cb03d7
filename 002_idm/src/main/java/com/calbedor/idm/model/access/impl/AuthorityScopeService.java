/*
 * Stores direct grants on UserMapping rows and logs each change. All four public grant and revoke
 * overloads funnel into changeAccess with accessible set to true or false. The four-argument forms
 * pass a null request context, which selects the shorter log call. Reads go through the
 * UserMappingManager by name, except findAccessibleMappings, which queries the database accessor
 * and is shared with AccessControlService.
 */
package com.calbedor.idm.model.access.impl;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserMapping;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.access.IAuthorityScopeService;
import com.calbedor.idm.util.RequestContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 直接授权记在用户映射(UserMapping)的accessible上: 授权时没有映射则新建一条(传递用户名的映射), 取消授权只清除accessible.
 */
public class AuthorityScopeService implements IAuthorityScopeService {

	private final IDSContext idsCtx;

	public AuthorityScopeService(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public void enlargeUserAccess(String userName, String sourceName, int coAppId, String operator)
			throws IdMException {
		enlargeUserAccess(userName, sourceName, coAppId, operator, null);
	}

	public void enlargeUserAccess(String userName, String sourceName, int coAppId, String operator,
			RequestContext requestContext) throws IdMException {
		changeAccess(userName, coAppId, true, operator, requestContext);
	}

	public void reduceUserAccess(String userName, String sourceName, int coAppId, String operator)
			throws IdMException {
		reduceUserAccess(userName, sourceName, coAppId, operator, null);
	}

	public void reduceUserAccess(String userName, String sourceName, int coAppId, String operator,
			RequestContext requestContext) throws IdMException {
		changeAccess(userName, coAppId, false, operator, requestContext);
	}

	private void changeAccess(String userName, int coAppId, boolean accessible, String operator,
			RequestContext requestContext) throws IdMException {
		// The id is resolved first because mappings are looked up by application name. An unknown
		// id throws -14 before anything is written or logged.
		CoApp coApp = idsCtx.getCoAppManager().findCoAppById(coAppId);
		if (coApp == null) {
			throw new IdMException(-14, "协作应用[" + coAppId + "]不存在!");
		}
		UserMapping mapping = idsCtx.getUserMappingManager().findMapping(userName, coApp.getCoAppName());
		if (mapping == null) {
			// Revoking where no mapping exists does nothing and writes no log entry.
			if (!accessible) {
				return;
			}
			mapping = new UserMapping();
			mapping.setUserName(userName);
			mapping.setCoAppId(coAppId);
			mapping.setCoAppName(coApp.getCoAppName());
			// The new mapping uses the IDS user name unchanged as the application-side user name.
			mapping.setCoUserName(userName);
			mapping.setType(UserMapping.MAPPING_TYPE_COUSERNAME);
			mapping.setAccessible(true);
			idsCtx.getDbAccessor().save(mapping);
		} else if (mapping.isAccessible() != accessible) {
			mapping.setAccessible(accessible);
			idsCtx.getDbAccessor().update(mapping);
		}
		String msg = (accessible ? "授予用户[" : "取消用户[") + userName + "]访问协作应用[" + coApp.getCoAppName() + "]的权限";
		if (requestContext == null) {
			// Both log calls pass the same fixed arguments; only the second adds a null and the
			// request context.
			idsCtx.getLogManager().log(msg, operator, (byte) 2, coApp.getCoAppName(), 0, "");
		} else {
			idsCtx.getLogManager().log(msg, operator, (byte) 2, coApp.getCoAppName(), 0, "", null, requestContext);
		}
	}

	public boolean hasAccessAuthority(User user, CoApp coApp) throws IdMException {
		UserMapping mapping = idsCtx.getUserMappingManager().findMapping(user.getUserName(), coApp.getCoAppName());
		// Checks only the accessible flag; the application's checkAuthority setting and the
		// mapping's allowed IP are ignored.
		return mapping != null && mapping.isAccessible();
	}

	public List<CoApp> getUserAuthorizedCoApps(User user) throws IdMException {
		List<CoApp> coApps = new ArrayList<CoApp>();
		for (UserMapping mapping : findAccessibleMappings(user.getUserName())) {
			CoApp coApp = idsCtx.getCoAppManager().findCoAppById(mapping.getCoAppId());
			// Mappings whose application id no longer resolves are skipped rather than reported.
			if (coApp != null) {
				coApps.add(coApp);
			}
		}
		return coApps;
	}

	/**
	 * Package-private so that AccessControlService can build its grant map. It matches userName
	 * and accessible = true by equality.
	 */
	List<UserMapping> findAccessibleMappings(String userName) throws IdMException {
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("userName", userName);
		sf.addEqCondition("accessible", Boolean.TRUE);
		return idsCtx.getDbAccessor().findObjs(UserMapping.class, sf);
	}
}
