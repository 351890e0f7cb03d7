/*
 * Decides application access from two sources. An application whose checkAuthority is not "true"
 * is open to all users. Any other application needs the user's UserMapping to exist, be accessible
 * and, when the mapping names an IP, match the client address. The list methods funnel into
 * accessedCoApps, which walks every application once after an optional type filter. It keeps the
 * open applications, the directly granted ones, or both. Grants are read through the
 * AuthorityScopeService built in the constructor, which shares this context.
 */
package com.calbedor.idm.model.access.impl;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.Group;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserMapping;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.AccessException;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.access.IAccessControlService;
import com.calbedor.idm.model.access.IAuthorityScopeService;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccessControlService implements IAccessControlService {

	private final IDSContext idsCtx;

	/**
	 * Created here with the same context; accessedCoApps calls its package-private
	 * findAccessibleMappings directly.
	 */
	private final AuthorityScopeService authorityScopeService;

	public AccessControlService(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
		this.authorityScopeService = new AuthorityScopeService(idsCtx);
	}

	public IAuthorityScopeService getAuthorityScopeService() {
		return authorityScopeService;
	}

	/** 应用是否检查访问权限 */
	static boolean isCheckAuthority(CoApp coApp) {
		// Only a case-insensitive "true" turns checking on. A null value, or any other value such
		// as "yes", leaves the application open.
		return "true".equalsIgnoreCase(coApp.getCheckAuthority());
	}

	public void accessCheck(String userName, String sourceName, String coAppName, String clientIP)
			throws IdMException {
		CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(coAppName);
		if (coApp == null) {
			// Code 3 means an unknown application; code 12 below means a refused user.
			throw new AccessException(3, "协作应用[" + coAppName + "]不存在!");
		}
		if (!canAccess(userName, coApp, clientIP)) {
			throw new AccessException(12, "用户[" + userName + "]没有访问协作应用[" + coAppName + "]的权限!");
		}
	}

	public boolean canUserAccessCoApp(User user, CoApp coApp, String clientIP) throws IdMException {
		// A null user or application returns false instead of throwing.
		return user != null && coApp != null && canAccess(user.getUserName(), coApp, clientIP);
	}

	private boolean canAccess(String userName, CoApp coApp, String clientIP) throws IdMException {
		// Open applications return before any mapping lookup, so IP limits never apply to them.
		if (!isCheckAuthority(coApp)) {
			return true;
		}
		UserMapping mapping = idsCtx.getUserMappingManager().findMapping(userName, coApp.getCoAppName());
		return mapping != null && mapping.isAccessible() && allowsIP(mapping, clientIP);
	}

	private static boolean allowsIP(UserMapping mapping, String clientIP) {
		return StringHelper.isEmpty(clientIP) || mapping.getAllowedIP().length() == 0
				|| mapping.getAllowedIP().equals(clientIP);
	}

	public List<CoApp> getUserAccessedCoApps(String userName, String sourceName) throws IdMException {
		return accessedCoApps(userName, true, true, null);
	}

	public List<CoApp> getUserAccessedCoApps(String userName, String sourceName, boolean directly)
			throws IdMException {
		// directly=true turns includeOpen off, which keeps only the applications granted through a
		// mapping.
		return accessedCoApps(userName, !directly, true, null);
	}

	public List<CoApp> getUserAccessedCoApps(User user, User operator, boolean includeOpen,
			boolean includeAuthorized, String coAppType) throws IdMException {
		return accessedCoApps(user.getUserName(), includeOpen, includeAuthorized, coAppType);
	}

	public List<CoApp> getUserUnAccessCoApps(String userName, String sourceName) throws IdMException {
		// Uses the two-argument list, so both open and granted applications count as accessed.
		return idsCtx.getCoAppManager().getUnAccessedCoApps(getUserAccessedCoApps(userName, sourceName));
	}

	public List<CoApp> getUsersAccessedCoApps(User user, String sourceName) throws IdMException {
		return accessedCoApps(user.getUserName(), true, true, null);
	}

	public List<CoApp> getUsersAccessedCoApps(User user, String sourceName, String coAppType) throws IdMException {
		return accessedCoApps(user.getUserName(), true, true, coAppType);
	}

	private List<CoApp> accessedCoApps(String userName, boolean includeOpen, boolean includeAuthorized,
			String coAppType) throws IdMException {
		// Keyed by coAppId, so each application's grant test is a map lookup. With
		// includeAuthorized false the map stays empty, and only open applications can match.
		Map<Integer, UserMapping> authorized = new HashMap<Integer, UserMapping>();
		if (includeAuthorized) {
			for (UserMapping mapping : authorityScopeService.findAccessibleMappings(userName)) {
				authorized.put(mapping.getCoAppId(), mapping);
			}
		}
		List<CoApp> result = new ArrayList<CoApp>();
		for (Object obj : idsCtx.getCoAppManager().listAllCoApps()) {
			CoApp coApp = (CoApp) obj;
			// The type filter runs first, so a granted application of another type is still
			// skipped.
			if (!StringHelper.isEmpty(coAppType) && !coAppType.equals(coApp.getCoAppType())) {
				continue;
			}
			// && binds tighter than ||, so this reads (includeOpen and open) or granted. Example:
			// an open application that also has a mapping is kept even when includeOpen is false.
			// Grants for applications absent from listAllCoApps drop out. Each application is
			// added at most once, because the loop runs over applications.
			if (includeOpen && !isCheckAuthority(coApp) || authorized.containsKey(coApp.getCoAppId())) {
				result.add(coApp);
			}
		}
		return result;
	}

	public List<CoApp> getGroupAccessedCoApps(Group group) throws IdMException {
		List<CoApp> result = new ArrayList<CoApp>();
		for (Object obj : idsCtx.getCoAppManager().listAllCoApps()) {
			CoApp coApp = (CoApp) obj;
			// No mapping lookup happens here. A group reaches a checked application only when it
			// is that application's related group, matched by exact name.
			if (!isCheckAuthority(coApp) || group.getGroupName().equals(coApp.getRelatedGroupName())) {
				result.add(coApp);
			}
		}
		return result;
	}

	public PagedList pagedUsersWhoCanAccessCoApp(int coAppId, int startPos, int maxResult) throws IdMException {
		CoApp coApp = idsCtx.getCoAppManager().findCoAppById(coAppId);
		if (coApp == null) {
			// Code -14, the same code AuthorityScopeService uses for an unknown id.
			throw new IdMException(-14, "协作应用[" + coAppId + "]不存在!");
		}
		if (!isCheckAuthority(coApp)) {
			// For an open application, every user is listed, paged with the same start and size.
			return idsCtx.getDbAccessor().pagedObjs(User.class, SearchFilter.newSearchFilter(startPos, maxResult));
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("coAppId", coAppId);
		// Joins on userName with accessible = true. The mapping's allowed IP is not considered, so
		// IP-limited users are listed too.
		return idsCtx.getDbAccessor().pagedHQLQuery("select u from " + User.class.getName() + " u, "
				+ UserMapping.class.getName() + " m where m.coAppId = :coAppId and m.accessible = true"
				+ " and m.userName = u.userName", params, startPos, maxResult);
	}
}
