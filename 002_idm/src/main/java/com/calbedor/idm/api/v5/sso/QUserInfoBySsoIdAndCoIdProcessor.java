/*
 * Gives a co-application the identity of the user logged in to a given SSO session and records
 * that co-app session as joined to it. The checks run in order: the co-app must be registered
 * (code 3), a co-app session id must be present (407), the SSO session must exist (404) and have a
 * login user name (11), and access control must permit that user, source, co-app and client IP
 * (any refusal becomes 12). With isReturnAppInfo, the full user, readable custom fields, direct
 * groups and accessible co-apps are returned as properties; otherwise a data-key response body is
 * built. Either way, success logs a login event, calls coLogin and sets code 1, while an empty
 * result is logged and throws 11.
 */
package com.calbedor.idm.api.v5.sso;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 根据SSO会话ID获取登录用户信息
 */
public class QUserInfoBySsoIdAndCoIdProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	private static final Logger LOG = Logger.getLogger(QUserInfoBySsoIdAndCoIdProcessor.class);
	private final static String NAME = "findUserBySSOID";

	public QUserInfoBySsoIdAndCoIdProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		String coAppName = apiRequest.getCoAppName();
		String clientIP = apiRequest.getClientIP();
		String coSessionId = apiRequest.getCoSessionID();
		String ssoSessionId = apiRequest.getParameter("ssoSessionId", null);
		if (LOG.isDebugEnabled()) {
			LOG.debug("coAppName：" + coAppName + ",ssoSessionId:" + ssoSessionId + ",coSessionId：" + coSessionId + ",clientIP:" + clientIP);
		}

		CoApp coApp = this.idsCtx.getCoAppManager().findCoAppByName(coAppName);
		if (coApp == null) {
			throw new IdMException(3, "协作应用 appName [" + coAppName + "] 不存在或未在IDS中注册");
		}
		if (StringHelper.isEmpty(coSessionId)) {
			LOG.warn("[HTTP SSO SERVICE]coSessionid:" + coSessionId + "is empty！");
			throw new IdMException(407, "协作应用会话ID： " + coSessionId + " 不允许为空！");
		}
		ISSOSession ssoSession = this.idsCtx.getSSOSessionManager().findSSOSession(ssoSessionId);
		// This label is used in each log entry the method writes after this point; co-apps that
		// support same-domain SSO get the other label.
		String logTypeInTitle = "Portal/Desktop方式";
		if (coApp.isSupportSDSSO()) {
			logTypeInTitle = "同域SSO方式";
		}
		if (ssoSession == null) {
			LOG.info("[HTTP SSO SERVICE] SSOSession[" + ssoSessionId + "] is not exist in IDS Server");
			throw new IdMException(404, "SSO会话[" + ssoSessionId + "]不存在！");
		}
		String loginUserName = ssoSession.getLoginUserName();
		if (LOG.isDebugEnabled()) {
			LOG.debug("(app, sessId, gSessId, coSessId, ip=" + coAppName + ", " + ssoSessionId + ", " + ssoSession.getGlobalId() + ", " + coSessionId + ", " + clientIP
					+ "), loginUser=" + loginUserName);
		}

		if (loginUserName == null) {
			// A session without a login user is written to the log manager and rejected with code
			// 11, whose message is the SSO session id itself.
			this.idsCtx.getLogManager().log("没有登录用户!(" + logTypeInTitle + ")", "", (byte) 1, clientIP, ssoSession.getGlobalId(), coAppName, coSessionId, -1);
			throw new IdMException(11, ssoSessionId);
		}

		String sourceName = ssoSession.getLoginUserSource();
		if (LOG.isDebugEnabled()) {
			LOG.debug("get loginUserName[" + loginUserName + "] sourceName[" + sourceName + "] by ssoSession[" + ssoSession + "]");
		}

		// Any access-control refusal is logged with its stack trace and rethrown as code 12 with
		// the original message, so callers see one code for every refusal reason.
		try {
			this.idsCtx.getAccessCtrl().accessCheck(loginUserName, sourceName, coAppName, clientIP);
		} catch (IdMException e) {
			LOG.warn(e.getMessage(), e);
			throw new IdMException(12, e.getMessage());
		}
		boolean isReturnAppInfo = apiRequest.getParameterAsBoolean("isReturnAppInfo", false);
		boolean isSucess = false;
		if (isReturnAppInfo) {
			// The user is reloaded by name and session source. If none is found, isSucess stays
			// false and the shared failure path below throws code 11.
			User userTobeTransfer = this.idsCtx.getUserManager().findByName(loginUserName, sourceName);
			if (userTobeTransfer != null) {
				isSucess = true;
				this.idsCtx.getLogManager().logLoginEvent("用户登录(" + logTypeInTitle + ")", userTobeTransfer, clientIP, ssoSession.getGlobalId(), 0, coAppName,
						coSessionId, null);
				// This branch passes the request's ssoSessionId to coLogin, while the data-key
				// branch passes ssoSession.getGlobalId().
				this.idsCtx.getSSOSessionManager().coLogin(coAppName, coSessionId, ssoSessionId);
				// The custom fields are those the co-app may read through the API. The co-app list
				// holds co-apps of type CoApp.COAPP_TYPE_SIMPLE_P3P the user can access, looked up
				// with the user's own source name rather than the session's.
				List<CustomField> allowedAttributeList = this.idsCtx.getUserGatewayManager().listAllAllowed(coApp, CustomFieldOperationType.OPERATION_TYPE_API_READ, true, true);
				List groupsOfUser = this.idsCtx.getServiceContext().getGroupService().listDirectGroupsByUser(userTobeTransfer);
				List coAppsCanAccess = this.idsCtx.getAccessCtrl().getUsersAccessedCoApps(userTobeTransfer, userTobeTransfer.getSourceName(), CoApp.COAPP_TYPE_SIMPLE_P3P);
				Map<String, Object> properties = new HashMap<String, Object>();
				properties.put("user", userTobeTransfer);
				properties.put("customField", allowedAttributeList);
				properties.put("coApps", coAppsCanAccess);
				properties.put("groups", groupsOfUser);
				properties.put("sourceName", sourceName);
				apiResponse.setProperties(properties);
			}
		} else {
			// Without app info, the response is the string array from makeResponseBody. It is
			// built from the login user, the session's getLoginBy value, the co-app user name from
			// the user mapping manager, the co-app and its session. A null array means failure.
			String coUserName = this.idsCtx.getUserMappingManager().findCoUserName(loginUserName, coAppName);
			String[] respBodyStrs = this.idsCtx.getServiceContext().getUserService().makeResponseBody(loginUserName, ssoSession.getLoginBy(), coUserName, coAppName,
					coSessionId, sourceName);
			if (respBodyStrs != null) {
				isSucess = true;
				this.idsCtx.getLogManager().logLoginEvent("用户登录(" + logTypeInTitle + ")", loginUserName, clientIP, ssoSession.getGlobalId(), 0,
						coAppName, coSessionId, null);
				this.idsCtx.getSSOSessionManager().coLogin(coAppName, coSessionId, ssoSession.getGlobalId());
				apiResponse.setDataKeys(respBodyStrs);
			}
		}
		// This is reached only when no user was found or no response body was built. The failure
		// is logged with the login user name and reported as code 11.
		if (!isSucess) {
			LOG.info("respBodyStrs=null! (app, sessId=" + coAppName + ", " + coSessionId + "), ssoSession=" + ssoSession);
			this.idsCtx.getLogManager().log("没有登录用户!(" + logTypeInTitle + ")", loginUserName, (byte) 1, clientIP, ssoSession.getGlobalId(), coAppName, coSessionId, -1);
			throw new IdMException(11, ssoSessionId);
		}
		apiResponse.setCode(1);
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
