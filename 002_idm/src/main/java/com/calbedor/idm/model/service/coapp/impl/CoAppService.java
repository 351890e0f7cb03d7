/*
 * Answers queries about co-apps by delegating to the in-memory co-app manager or the database
 * accessor held by the IDSContext, and builds JSON listings of the co-apps a user may access. The
 * federated helpers all scan the manager's full co-app list. listFederatedChildren keeps only the
 * federated-IDS type, and findFederatedIDSClient, validateFederatedClient and
 * listFederatedIDSClientFromRoot build on that list. Operation lookups go through the injected
 * operation manager, filtered by co-app id.
 */
package com.calbedor.idm.model.service.coapp.impl;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CoAppOperation;
import com.calbedor.idm.data.bo.Reminder;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.coapp.ICoAppOperationManager;
import com.calbedor.idm.model.service.coapp.ICoAppService;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 协作应用服务: 委托CoAppManager(内存中的协作应用)和数据访问器.
 */
public class CoAppService implements ICoAppService {

	/**
	 * Source of every manager, accessor and service used here; each method fetches what it needs
	 * from it on every call rather than caching it.
	 */
	private final IDSContext idsCtx;

	private final ICoAppOperationManager operationManager;

	public CoAppService(IDSContext idsCtx, ICoAppOperationManager operationManager) {
		this.idsCtx = idsCtx;
		this.operationManager = operationManager;
	}

	public CoApp findCoAppByName(String coAppName) throws IdMException {
		return idsCtx.getCoAppManager().findCoAppByName(coAppName);
	}

	public CoApp findCoAppByDisName(String disName) throws IdMException {
		// Unlike findCoAppByName, this reads the database by the disName column instead of the
		// in-memory manager.
		return idsCtx.getDbAccessor().findObj(CoApp.class, "disName", disName);
	}

	public CoApp findCoApp(SearchFilter sf) throws IdMException {
		List coApps = idsCtx.getDbAccessor().findObjs(CoApp.class, sf);
		// Returns the first match in the order the accessor gives; a null or empty result yields
		// null.
		return coApps == null || coApps.isEmpty() ? null : (CoApp) coApps.get(0);
	}

	public Collection getAllCoApps() throws IdMException {
		return idsCtx.getCoAppManager().getAllCoApps();
	}

	public List<CoApp> listCoAppsUnderControl(User user) throws IdMException {
		// Build admins see every co-app the manager holds; anyone else gets only the co-apps
		// granted through their roles.
		if (user.isBuildAdmin()) {
			return idsCtx.getCoAppManager().listAllCoApps();
		}
		return idsCtx.getServiceContext().getUserRoleService().listUserCoApps(user);
	}

	public List<CoAppOperation> listByCoApp(CoApp coApp) throws IdMException {
		SearchFilter sf = new SearchFilter();
		// coApp must be non-null; operations are matched on its coAppId only.
		sf.addEqCondition("coAppId", coApp.getCoAppId());
		return operationManager.list(sf);
	}

	public void addReminder(Reminder reminder) throws IdMException {
		idsCtx.getReminderManager().addReminder(reminder);
	}

	public String BuildCoAppInfoAsJSON(String userName, String agentName, String appName, int startPos,
			int maxResult) throws IdMException {
		List coApps = idsCtx.getAccessCtrl().getUserAccessedCoApps(userName, null);
		// Clamps the window to the list: with 10 co-apps, startPos 8 and maxResult 5 give from 8
		// and to 10; startPos -3 gives from 0; a maxResult of 0 or less returns everything from
		// `from` onward.
		int from = Math.min(Math.max(startPos, 0), coApps.size());
		int to = maxResult <= 0 ? coApps.size() : Math.min(from + maxResult, coApps.size());
		return BuildAllowedCoAppInfoAsJSON(coApps.subList(from, to), appName);
	}

	public String BuildAllowedCoAppInfoAsJSON(List coApps, String currentAppName) throws IdMException {
		JSONArray array = new JSONArray();
		// A null list produces the empty JSON array.
		for (int i = 0; coApps != null && i < coApps.size(); i++) {
			CoApp coApp = (CoApp) coApps.get(i);
			JSONObject json = new JSONObject();
			json.put("name", coApp.getCoAppName());
			json.put("disName", StringHelper.avoidNull(coApp.getDisName()));
			json.put("url", StringHelper.avoidNull(coApp.getUrl()));
			json.put("type", StringHelper.avoidNull(coApp.getCoAppType()));
			// Calls equals on the co-app name, so each listed co-app must have a non-null name;
			// current is true only on an exact match.
			json.put("current", coApp.getCoAppName().equals(currentAppName));
			array.add(json);
		}
		return array.toString();
	}

	/**
	 * Treats both the federated-IDS and the federated-third-client types as federated.
	 */
	private static boolean isFederated(CoApp coApp) {
		return CoApp.COAPP_TYPE_FEDERATED_IDS.equals(coApp.getCoAppType())
				|| CoApp.COAPP_TYPE_FEDERATED_THIRD_CLIENT.equals(coApp.getCoAppType());
	}

	public CoApp findAvailableFederatedClient(String clientId) throws IdMException {
		// An empty client id returns null without scanning.
		if (StringHelper.isEmpty(clientId)) {
			return null;
		}
		for (Object obj : idsCtx.getCoAppManager().listAllCoApps()) {
			CoApp coApp = (CoApp) obj;
			// Returns the first co-app in manager order that has a federated type, an app key
			// equal to clientId, a passed audit and a valid time.
			if (isFederated(coApp) && clientId.equals(coApp.getAppKey()) && coApp.passedAudit()
					&& coApp.isValidTime()) {
				return coApp;
			}
		}
		return null;
	}

	public CoApp findFederatedIDSClient(String qualifiedName) throws IdMException {
		// Only federated-IDS co-apps are searched; a null qualifiedName never matches.
		for (CoApp coApp : listFederatedChildren()) {
			if (qualifiedName != null && qualifiedName.equals(coApp.getQualifiedName())) {
				return coApp;
			}
		}
		return null;
	}

	public boolean validateFederatedClient(CoApp coApp) throws IdMException {
		// Looks up the registered client by the given co-app's qualified name, then requires it to
		// have passed audit, be within its valid time, and have a non-empty app key equal to the
		// given one. Both secrets go through avoidNull before equals, so a missing secret does not
		// throw.
		CoApp client = coApp == null ? null : findFederatedIDSClient(coApp.getQualifiedName());
		return client != null && client.passedAudit() && client.isValidTime()
				&& StringHelper.isNotEmpty(client.getAppKey()) && client.getAppKey().equals(coApp.getAppKey())
				&& StringHelper.avoidNull(client.getAppSecret()).equals(StringHelper.avoidNull(coApp.getAppSecret()));
	}

	public List<CoApp> listFederatedChildren() throws IdMException {
		List<CoApp> result = new ArrayList<CoApp>();
		// Builds a new list on each call, which lets listFederatedIDSClientFromRoot remove entries
		// from it without touching the manager.
		for (Object obj : idsCtx.getCoAppManager().listAllCoApps()) {
			if (CoApp.COAPP_TYPE_FEDERATED_IDS.equals(((CoApp) obj).getCoAppType())) {
				result.add((CoApp) obj);
			}
		}
		return result;
	}

	public List<CoApp> listFederatedIDSClientFromRoot(CoApp acceptCoApp) throws IdMException {
		List<CoApp> result = listFederatedChildren();
		// Walks backwards so removing an entry does not shift the ones still to be checked; a null
		// acceptCoApp removes nothing, and every entry sharing its qualified name is removed.
		for (int i = result.size() - 1; acceptCoApp != null && i >= 0; i--) {
			if (result.get(i).getQualifiedName() != null
					&& result.get(i).getQualifiedName().equals(acceptCoApp.getQualifiedName())) {
				result.remove(i);
			}
		}
		return result;
	}
}
