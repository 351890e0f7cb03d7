/*
 * Handles an agent's request to switch a co-app's user synchronization to a socket-based
 * synchronizer and to provision that app's admin account. process() first checks that the co-app
 * name is present and registered, that a co-app type is given, and that a user synchronizer
 * manager exists. It then resolves a notify URL and creates or updates the app's UserSynchronizer
 * record. Next it makes sure a type-named admin user exists, grants it access according to the
 * type, and maps it to the co-user "admin". Each failure writes an operation log entry and throws
 * IdMException with its own negative code.
 */
package com.calbedor.idm.api.v5.system;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserMapping;
import com.calbedor.idm.data.bo.UserSynchronizer;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.sync.IObjectSynchronizerManager;
import com.calbedor.idm.model.sync.impl.BaseSynchronizeServer;
import com.calbedor.idm.util.LogUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ConfigUserSyncProcessor implements IAPIProcessor {

	/**
	 * Shared context giving access to the co-app, user, user-mapping, log, access-control and
	 * synchronization managers used throughout process().
	 */
	private IDSContext idsCtx;
	private static final Logger LOG = Logger
			.getLogger(ConfigUserSyncProcessor.class);
	private final static String NAME = "configUserSync";
	/**
	 * Tab-separated key:value settings for the synchronizer; the notify URL is appended as the
	 * value of validateUrl, so a URL U yields this prefix followed directly by U.
	 */
	private final static String SYNCHRONIZE_CONFIG_PREFIX = "Fields:*\tactions:insert,delete,update,groupchange,moveToGroup,removeFromGroup\tvalidateUrl:";
	/**
	 * Class name stored on every synchronizer record this processor creates or updates, including
	 * existing records that previously named a different class.
	 */
	private final static String SYNCHRONIZER_NAME = "com.calbedor.idm.model.sync.synchronizer.SocketSynchronizer";
	private final static String PORTAL_TYPE = "portal";
	private final static String WCM_TYPE = "wcm";

	public ConfigUserSyncProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {

		// A fresh session id for each request, used only to tag the operation log entries written
		// below.
		String ssoSessionId = idsCtx.generateSessionId();

		String coAppName = apiRequest.getCoAppName();
		String clientIP = apiRequest.getClientIP();

		// Empty app name is rejected with code -1 before any lookup, so no manager is touched for
		// such requests.
		if (StringHelper.isEmpty(coAppName)) {
			LOG.error("get coAppName["
					+ coAppName
					+ "] is empty, so return code["
					+ -1
					+ "] directly!");
			idsCtx
					.getLogManager()
					.log(
							"Agent通知IDS开通协作应用[" + coAppName
									+ "]的用户同步方式为Agent/Actor方式失败",
							"SYSTEM", (byte) 4,
							clientIP, ssoSessionId, -1, coAppName, null,
							"Agent启动时,通知IDS开通协作应用["
									+ coAppName
									+ "]的用户同步方式为Agent/Actor方式失败,失败原因: 应用名为空,请检查agent.name是否在协作应用配置文件"
									+ "trsids-agent.properties" + "配置正确,返回响应码:"  + -1,
							LogUtil.getCaller());
			throw new IdMException(-1, "应用名为空");
		}
		// Optional; a null default lets the stored root URL of the co-app serve as fallback
		// further down.
		String notifyUrl = apiRequest.getParameter("notifyUrl", null);
		LOG.debug("get notifyUrl[" + notifyUrl + "] from request");
		// An unregistered app name ends the request with code -101.
		CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(coAppName);
		if (coApp == null) {
			LOG.error("get coApp is null by coAppName[" + coAppName
					+ "] so return code[" + -101 + "] directly!");
			idsCtx.getLogManager().log(
					"Agent通知IDS开通协作应用[" + coAppName + "]的用户同步方式为Agent/Actor方式失败",
					"SYSTEM", (byte) 4, clientIP,
					ssoSessionId, -1, coAppName, null,
					"Agent启动时,通知IDS开通协作应用["
							+ coAppName
							+ "]的用户同步方式为Agent/Actor方式失败,失败原因: 应用名["
												+ coAppName
												+ "]在IDS Server中未注册,返回响应码:" + -101,
							LogUtil.getCaller());
			throw new IdMException(-101, "应用名["
					+ coAppName + "]在IDS中不存在");
		}

		// The type is checked only after the app lookup, so a request missing both a known app and
		// a type reports -101, not -102.
		String coAppType = apiRequest.getParameter("coAppType", null);
		if (StringHelper.isEmpty(coAppType)) {
			LOG.error("get coAppType[" + coAppType
					+ "] is empty, so throw exception with code["
					+ -102
					+ "] directly!");
			idsCtx
					.getLogManager()
					.log(
							"Agent通知IDS添加协作应用[" + coAppName
									+ "]失败", "SYSTEM",
							(byte) 4, clientIP, ssoSessionId,
							-1, coAppName, null,
							"Agent启动时,通知IDS自动添加协作应用[" + coAppName
									+ "]失败,失败原因: 应用的类型为空,请检查coApp.type是否在协作应用配置文件"
									+ "trsids-agent.properties" + "配置正确,返回响应码:" + -102,
							LogUtil.getCaller());
			throw new IdMException(-102, "应用的类型为空");
		}
		
		// The manager is located by the synchronizer class, and the record inside it is then
		// looked up by the co-app's own name.
		IObjectSynchronizerManager objectSynchronizerManager = BaseSynchronizeServer
				.findSynchronizerManagerBySynchronizer(UserSynchronizer.class);
		
		if (objectSynchronizerManager == null) {
			LOG.error("get objectSynchronizerManager is null by coAppName["
					+ coAppName + "] so return code["
					+ -113 + "] directly!");
			idsCtx
					.getLogManager()
					.log(
							"Agent通知IDS开通协作应用[" + coAppName
									+ "]的用户同步方式为Agent/Actor方式失败",
							"SYSTEM",
							(byte) 4,
							clientIP,
							ssoSessionId,
							-1,
							coAppName,
							null,
							"Agent启动时,通知IDS开通协作应用["
									+ coAppName
									+ "]的用户同步方式为Agent/Actor方式失败,失败原因: 同步Manager为null,返回响应码:"
									+ -113,
							LogUtil
									.getCaller());
			throw new IdMException(-113, "同步Manager为null");
		}
		// A null result means no synchronizer exists yet for this app, which selects the create
		// branch below instead of the update branch.
		UserSynchronizer userSynchroinzer = (UserSynchronizer)objectSynchronizerManager.find(coApp.getCoAppName());

		// A URL from the request takes priority and is set as the root URL of the found CoApp;
		// otherwise the app's existing root URL is used.
		if (!StringHelper.isEmpty(notifyUrl)) {
			coApp.setRootUrl(notifyUrl);
		} else {
			notifyUrl = coApp.getRootUrl();
		}

		// Reached only when neither the request nor the co-app supplies a URL, giving code -106.
		if (StringHelper.isEmpty(notifyUrl)) {
			LOG
					.error("get notifyUrl is empty, so return response code[-106] directly!");

			idsCtx
					.getLogManager()
					.log(
							"Agent通知IDS开通协作应用[" + coAppName
									+ "]的用户同步方式为Agent/Actor方式失败",
							"SYSTEM",
							(byte) 4,
							clientIP,
							ssoSessionId,
							-1,
							coAppName,
							null,
							"Agent启动时,通知IDS开通协作应用["
									+ coAppName
									+ "]的用户同步方式为Agent/Actor方式失败,失败原因: 通知应用URL为空,返回响应码:" + -106,
							LogUtil
									.getCaller());
			throw new IdMException(-106, "通知应用URL为空");
		}

		// The appended URL is always non-empty here, because the check above already threw on
		// empty.
		String newConfiguration = SYNCHRONIZE_CONFIG_PREFIX + notifyUrl;

		LOG.debug("get user synchronize newConfiguration["
				+ newConfiguration + "] by notifyUrl[" + notifyUrl + "]");
		// The create branch fills in creation time and creator as well; the update branch keeps
		// those fields and refreshes only configuration, status, synchronizer class and update
		// time.
		if(userSynchroinzer == null){
			userSynchroinzer = new UserSynchronizer();
			userSynchroinzer.setCoAppName(coApp.getCoAppName());
			userSynchroinzer.setConfiguration(newConfiguration);
			userSynchroinzer.setSynchronizerName(SYNCHRONIZER_NAME);
			userSynchroinzer.setCreatedTime(System.currentTimeMillis());
			userSynchroinzer.setCreatedUser("admin");
			userSynchroinzer.setUpdatedTime(System.currentTimeMillis());
			// Status follows the configuration: a non-empty configuration marks the synchronizer
			// started, an empty one stopped.
			if (!"".equals(newConfiguration)) {
				userSynchroinzer.setStatus("started");
			} else {
				userSynchroinzer.setStatus("stopped");
			}
			// Any exception from the manager, checked or not, is logged and turned into code -114.
			try {
				objectSynchronizerManager.addNew(userSynchroinzer);
			} catch (Exception e) {
				LOG.error("error while add new userSynchronizer["
						+ userSynchroinzer + "] of coApp[" + coAppName + "], errorInfo: ", e); 
				idsCtx
						.getLogManager()
						.log(
								"Agent通知IDS开通协作应用[" + coAppName
										+ "]的用户同步方式为Agent/Actor方式失败",
								"SYSTEM", (byte) 4,
								clientIP, ssoSessionId,
								-1, coAppName, null, "Agent启动时,通知IDS开通协作应用["
										+ coAppName
										+ "]的用户同步方式为Agent/Actor方式失败,失败原因: 创建用户同步器失败,异常信息:"
										+ e + ","  + "返回响应码:" + -114,
										LogUtil.getCaller());
				throw new IdMException(-114, "创建用户同步器失败!");
			}
			LOG.debug("add new userSynchronizer["
					+ userSynchroinzer + "]  of coApp[" + coAppName  + "] successfully!"); 
		}else{
			userSynchroinzer.setConfiguration(newConfiguration);
			if (!"".equals(newConfiguration)) {
				userSynchroinzer.setStatus("started");
			} else {
				userSynchroinzer.setStatus("stopped");
			}
			userSynchroinzer.setSynchronizerName(SYNCHRONIZER_NAME);
			userSynchroinzer.setUpdatedTime(System.currentTimeMillis());
			// Update failures share code -114 with creation failures; only the message tells them
			// apart.
			try {
				objectSynchronizerManager.update(userSynchroinzer);
			} catch (Exception e) {
				LOG.error("error while update new userSynchronizer["
						+ userSynchroinzer + "] of coApp[" + coAppName + "], errorInfo: ", e); 
				idsCtx
						.getLogManager()
						.log(
								"Agent通知IDS开通协作应用[" + coAppName
										+ "]的用户同步方式为Agent/Actor方式失败",
								"SYSTEM", (byte) 4,
								clientIP, ssoSessionId,
								-1, coAppName, null, "Agent启动时,通知IDS开通协作应用["
										+ coAppName
										+ "]的用户同步方式为Agent/Actor方式失败,失败原因: 更新用户同步器失败,异常信息:"
										+ e + ","  + "返回响应码:" + -114,
										LogUtil.getCaller());
				throw new IdMException(-114, "更新用户同步器失败!");
			}
			LOG.debug("update userSynchronizer["
					+ userSynchroinzer + "]  of coApp[" + coAppName  + "] successfully!"); 
		}
		// Logged as a success once the synchronizer is stored; a later failure in admin
		// provisioning still throws, but the synchronizer change stays in place.
		idsCtx.getLogManager().log(
				"Agent通知IDS开通协作应用[" + coAppName + "]的用户同步方式为Agent/Actor方式成功",
				"SYSTEM", (byte) 4, clientIP,
				ssoSessionId, 0, coAppName, null,
				"Agent启动时,通知IDS开通协作应用[" + coAppName
						+ "]的用户同步方式为Agent/Actor方式成功,返回响应码:"
						+ 1, LogUtil.getCaller());
		// For example, type "wcm" gives "wcmadmin" and type "portal" gives "portaladmin".
		String adminUserName = buildCoAppAdminUserName(coAppType);
		User adminUser = idsCtx.getUserManager().findByName(adminUserName,
				"ids_internal");
		if (adminUser == null) {
			LOG.error("get adminUser is null by adminUserName["
					+ adminUserName + "] so add it!");
			try {
				// Only an IdMException is caught here and reported as -110; other exceptions
				// propagate unchanged.
				addCoAppAdminUser(adminUserName);
			} catch (IdMException e) {
				LOG.error("get error while add new coApp by adminUserName["
						+ adminUserName + "], coAppType[" + coAppType + "]", e);
				idsCtx
						.getLogManager()
						.log(
								"Agent通知IDS添加协作应用[" + coAppName
										+ "]失败", "SYSTEM",
								(byte) 4, clientIP,
								ssoSessionId,
								-1, coAppName, null,
								"Agent启动时,通知IDS自动添加协作应用["
										+ coAppName
										+ "]失败,失败原因: IDS Server添加协作应用admin用户失败, 异常信息:" + e + "," +"返回响应码:" + -110,
								LogUtil.getCaller());
				throw new IdMException(-110, "添加协作应用admin用户失败,失败原因:"
						 + e);
			}
		}
		// The type decides the grant scope: "portal" covers every registered co-app, "wcm" covers
		// this app and also gives the fixed portaladmin user access to it, and any other type
		// covers only this app. Any exception in these steps becomes code -112.
		try {
			if (PORTAL_TYPE.equals(coAppType)) {
				LOG
						.debug("open portaladmin user[" + adminUserName
								+ "]'s accessPermission to current all coApps, with coAppType["
								+ coAppType + "]");
				openPortalAdminUserAccessPermission(adminUserName);
			} else if (WCM_TYPE.equals(coAppType)) {
				LOG
						.debug("open wcmadmin user[" + adminUserName
								+ "]'s accessPermission to current coApp and portal, with coAppType["
								+ coAppType + "]");
				openAdminUserAccessPermissionToCurrentApp(adminUserName,
						coAppName);
				openPortalAdminAccessPermissionToWCM(coAppName);
			} else {
				LOG
						.debug("open admin user[" + adminUserName
								+ "]'s accessPermission to current coApp, with coAppType["
								+ coAppType + "]");
				openAdminUserAccessPermissionToCurrentApp(adminUserName,
						coAppName);
			}
		} catch (Exception e) {
			LOG
					.error(
							"get error while add new coApp by adminUserName["
									+ adminUserName + "], coAppName[" + coAppName
									+ "], coAppType[" + coAppType + "]", e);
			idsCtx
					.getLogManager()
					.log(
							"Agent通知IDS添加协作应用[" + coAppName + "]失败",
							"SYSTEM",
							(byte) 4,
							clientIP,
							ssoSessionId,
							-1,
							coAppName,
							null,
							"Agent启动时,通知IDS自动添加协作应用["
									+ coAppName
									+ "]失败,失败原因: IDS Server添加协作应用admin用户访问控制权限失败, 异常信息:"
									+ e + "," + "返回响应码:" + -112,
							LogUtil.getCaller());
			throw new IdMException(-112,
					"添加协作应用admin用户访问控制权限失败,失败原因:" + e);
		}
		try {
			UserMapping mapping = idsCtx.getUserMappingManager()
					.findMapping(adminUserName, coAppName);
			// A mapping is added when none exists or when the existing one points to a co-user
			// other than "admin".
			if (mapping == null
					|| !"admin".equals(mapping.getCoUserName())) {
				idsCtx.getUserMappingManager().addUserMapping(
						adminUserName, coAppName, "admin", null);
			}
		} catch (IdMException e) {
			LOG.error("get error while add new coApp by adminUserName["
					+ adminUserName + "], coAppName[" + coAppName
					+ "], coUserName[admin]", e);
			idsCtx
					.getLogManager()
					.log(
							"Agent通知IDS添加协作应用[" + coAppName + "]失败",
							"SYSTEM",
							(byte) 4,
							clientIP,
							ssoSessionId,
							-1,
							coAppName,
							null,
							"Agent启动时,通知IDS自动添加协作应用["
									+ coAppName
									+ "]失败,失败原因: IDS Server添加协作应用admin用户映射失败, 异常信息:"
									+ e + "," + "返回响应码:" + -111,
							LogUtil.getCaller());
			throw new IdMException(-111,
					"添加协作应用admin用户映射失败,失败原因:" + e);
		}

		// Code 1 with description "true" is set only after every step above has completed without
		// throwing.
		apiResponse.setCode(1);
		apiResponse.setDescription("true");
	}

	/**
	 * Plain concatenation of the type and "admin"; the caller has already rejected an empty type.
	 */
	private String buildCoAppAdminUserName(String coAppType) {
		String coAppAdminUserName = coAppType + "admin";
		LOG.debug("get coApp adminUser name[" + coAppAdminUserName
				+ "] by coAppType[" + coAppType + "]");
		return coAppAdminUserName;
	}

	/**
	 * Builds an internal user with fixed email and password, then looks the name up again in
	 * "ids_internal" and adds the user to the "EveryOne" group only if it is still absent.
	 */
	private void addCoAppAdminUser(String adminUserName)
			throws IdMException {
		User adminUser = new User();
		adminUser.setUserName(adminUserName);
		adminUser.setEmail("adminUser@coapp.example");
		adminUser.setPasswd("trsadmin");
		if (idsCtx.getUserManager().findByName(adminUserName,
				"ids_internal") == null) {
			idsCtx.getUserManager().addUser(adminUser,
					"EveryOne");
		}
	}

	/**
	 * Grants admin-role access to every registered co-app that the user cannot yet reach, then
	 * calls onAddNewUser for each app whether or not access was just granted. A null or empty app
	 * list returns without changes.
	 */
	private void openPortalAdminUserAccessPermission(String adminUserName)
			throws IdMException {
		String portalAdminUserName = adminUserName;
		User portalAdminUser = idsCtx.getUserManager().findByName(
				portalAdminUserName, "ids_internal");
		// The raw List holds CoApp objects, which is why each element is cast inside the loop.
		List allCoApps = idsCtx.getCoAppManager().listAllCoApps();
		if (allCoApps == null || allCoApps.size() == 0) {
			LOG
					.warn("can not get coApp from current ids server, so need not to open adminUser's accessPermission");
			return;
		}
		LOG.debug("get coApp size[" + allCoApps.size()
				+ "] to open adminUser's accessPermission");
		for (Iterator iter = allCoApps.iterator(); iter.hasNext();) {
			CoApp app = (CoApp) iter.next();
			if (!idsCtx.getAccessCtrl().getAuthorityScopeService()
					.hasAccessAuthority(portalAdminUser, app)) {
				idsCtx.getAccessCtrl().getAuthorityScopeService()
						.enlargeUserAccess(adminUserName,
								"ids_internal",
								app.getCoAppId(), "admin", null);
			}
			idsCtx.getSynchronizationManager().onAddNewUser(portalAdminUser,
					app);
		}
	}

	/**
	 * Returns quietly when the user or the app cannot be found, so those cases do not reach the
	 * -112 error path in process().
	 */
	private void openAdminUserAccessPermissionToCurrentApp(
			String adminUserName, String coAppName) throws IdMException {
		User adminUser = idsCtx.getUserManager().findByName(
				adminUserName, "ids_internal");
		if (adminUser == null) {
			LOG.warn("can not get portaladmin user in ids, so return directly!");
			return;
		}
		CoApp app = idsCtx.getCoAppManager().findCoAppByName(coAppName);
		if (app == null) {
			LOG.error("can not get wcmApp by coAppName[" + coAppName
					+ "], so return directly!");
			return;
		}
		// Access is enlarged only when missing, so repeated agent starts do not grant the same
		// scope twice, while onAddNewUser below still runs on every call.
		if (!idsCtx.getAccessCtrl().getAuthorityScopeService()
				.hasAccessAuthority(adminUser, app)) {
			idsCtx.getAccessCtrl().getAuthorityScopeService()
					.enlargeUserAccess(adminUserName,
							"ids_internal",
							app.getCoAppId(), "admin", null);
		}
		idsCtx.getSynchronizationManager().onAddNewUser(adminUser, app);
	}

	/**
	 * Always works on the fixed name "portaladmin", whatever type-named admin the caller used, so
	 * a WCM app becomes reachable by the portal admin too. Missing user or app skips the grant
	 * silently.
	 */
	private void openPortalAdminAccessPermissionToWCM(String coAppName)
			throws IdMException {
		String portalAdminUserName = "portaladmin";
		User portalAdminUser = idsCtx.getUserManager().findByName(
				portalAdminUserName, "ids_internal");
		if (portalAdminUser == null) {
			LOG.warn("can not get portaladmin user in ids, so return directly!");
			return;
		}
		CoApp wcmApp = idsCtx.getCoAppManager().findCoAppByName(coAppName);
		if (wcmApp == null) {
			LOG.error("can not get wcmApp by coAppName[" + coAppName
					+ "], so return directly!");
			return;
		}
		if (!idsCtx.getAccessCtrl().getAuthorityScopeService()
				.hasAccessAuthority(portalAdminUser, wcmApp)) {
			idsCtx.getAccessCtrl().getAuthorityScopeService()
					.enlargeUserAccess(portalAdminUserName,
							"ids_internal",
							wcmApp.getCoAppId(), "admin", null);
		}
		idsCtx.getSynchronizationManager().onAddNewUser(portalAdminUser, wcmApp);
	}

	/**
	 * Returns the constant "configUserSync", the name this processor is identified by.
	 */
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
