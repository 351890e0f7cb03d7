/*
 * Handles the getAppInfos call: it resolves the single sign-on session, checks that a user is
 * logged in, and asks the co-app service for a paged JSON listing for that user, the calling agent
 * and the requested app. Success uses code 1 with the JSON, session id and agent name as data
 * keys. Every error description is a JSON error object followed by || session id || agent name.
 */
package com.calbedor.idm.api.v5.coapp;

import com.calbedor.dev4.jdk16.utils.JSONBuilder;
import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.service.coapp.ICoAppService;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

public class GetAppInfosProcessor  implements IAPIProcessor {
	private IDSContext idsCtx;
	private static final Logger LOG = Logger.getLogger(GetAppInfosProcessor.class);
	public GetAppInfosProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}
	@Override
	public void process(IAPIRequest apiRequest,
			IAPIResponse apiResponse) throws IdMException {
		String sessionId = apiRequest.getCoSessionID();
		String agentName = apiRequest.getCoAppName();
		// The session is looked up by this parameter rather than by the caller's agent name; the
		// literal N/A is turned into an empty string, and an absent parameter stays null.
		String appName = apiRequest.getParameter("coAppName",null);
		if("N/A".equals(appName)){
			appName = "";
		}
		ISSOSession ssoSession = idsCtx.getSSOSessionManager().findSSOSession(appName, sessionId);
		if (ssoSession == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("find ssoSession by ssoSessionId[" + sessionId + "] appName ["
						+ agentName + " is null");
			}
			String des = new JSONBuilder().add("error", "全局会话Id不存在").toJSONObjString() + "||"
			+ sessionId + "||" + agentName;
			throw new IdMException(10,des);
		}
		String loginUerName = ssoSession.getLoginUserName();
		if (StringHelper.isEmpty(loginUerName)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("the userName[" + loginUerName
					+ "] has not login yet,sessionId is [" + sessionId + "]");
			}
			String des = new JSONBuilder().add("error", "用户未登录")
			.toJSONObjString() + "||" + sessionId + "||" + agentName;
			throw new IdMException(11,des);
		}
		ICoAppService coAppService = this.idsCtx.getServiceContext().getCoAppService();
		String result = "";
		// Paging defaults to start position 0 and 20 results when the parameters are absent.
		String startPosStr = apiRequest.getParameter("startPos", "0");
		String maxResultStr = apiRequest.getParameter("maxResult", "20");
		int startPos = StringHelper.parseInt(startPosStr);
		int maxResult = StringHelper.parseInt(maxResultStr);
		try {
			result = coAppService.BuildCoAppInfoAsJSON(loginUerName,agentName,appName,startPos,maxResult);
		} catch (IdMException e) {
			String des = new JSONBuilder().add("error", e.getMessage()).toJSONObjString()
			+ "||" + sessionId + "||" + agentName;
			throw new IdMException(-1,des);
		}
		apiResponse.setCode(1);
		apiResponse.setDataKeys(new String[]{result, sessionId, agentName});
	
	}
	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
	private static final String NAME = "getAppInfos";
}
