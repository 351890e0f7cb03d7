/*
 * Handles the getAllAllowedAppInfos call. It resolves the single sign-on session from the caller's
 * app name and session id, then takes the logged-in user and login source from it. Access control
 * supplies the co-apps that user may reach, and the co-app service renders them as JSON. Success
 * uses code 1 and returns the JSON and the session id as data keys.
 */
package com.calbedor.idm.api.v5.coapp;

import com.calbedor.dev4.jdk16.utils.JSONBuilder;
import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.access.IAccessControlService;
import com.calbedor.idm.model.service.coapp.ICoAppService;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.util.StringHelper;

import java.util.List;

import org.apache.log4j.Logger;

public class GetAllowedAppsInfosProcessor  implements IAPIProcessor {
	private IDSContext idsCtx;
	private static final Logger LOG = Logger.getLogger(GetAllowedAppsInfosProcessor.class);
	public GetAllowedAppsInfosProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}
	@Override
	public void process(
			IAPIRequest apiRequest,IAPIResponse apiResponse)
			throws IdMException {
		String sessionId = apiRequest.getCoSessionID();
		String appName = apiRequest.getCoAppName();
		ISSOSession ssoSession = idsCtx.getSSOSessionManager().findSSOSession(appName, sessionId);
		if (ssoSession == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("find sessionId by sessionId[" + sessionId + "],appName ["
						+ appName + "is null");
			}
			// Error descriptions are a JSON object with an error field, followed by || and the
			// session id; a missing session gives code 10, and a session without a user name gives
			// code 11.
			String des = new JSONBuilder().add("error", "全局会话不存在").toJSONObjString() + "||"
					+ sessionId;
			throw new IdMException(10,des);
		}
		String userName = ssoSession.getLoginUserName();
		if (StringHelper.isEmpty(userName)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("the userName[" + userName
					+ "] has not login yet,ssoSessionId is [" + sessionId + "]");
			}
			String des = new JSONBuilder().add("error", "用户未登录")
			.toJSONObjString() + "||" + sessionId;
			throw new IdMException(11,des);
		}
		IAccessControlService accessControlService = idsCtx.getAccessCtrl();
		// The login source recorded in the session is passed along with the name, so the list is
		// computed for that user source.
		List coApps = accessControlService.getUserAccessedCoApps(userName,ssoSession.getLoginUserSource());
		ICoAppService coAppService = this.idsCtx.getServiceContext().getCoAppService();
		String result = coAppService.BuildAllowedCoAppInfoAsJSON(coApps,"");
		apiResponse.setCode(1);
		apiResponse.setDataKeys(new String[]{result, sessionId});
	
	}
	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
	private static final String NAME = "getAllAllowedAppInfos";
}
