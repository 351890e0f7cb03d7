/*
 * Extends the life of the SSO session identified by the gSessionId parameter. If that id is
 * unknown, the session is looked up again through the id the session manager maps to this co-app
 * and co-app session. When both lookups fail, a failed refresh is logged and code 10 is thrown. On
 * success, the last-access time of the resolved session id is updated and a success event is
 * logged. Code 1 is returned with the id and a message as data keys and the same message as
 * description.
 */
package com.calbedor.idm.api.v5.sso;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.session.ISSOSession;

import org.apache.log4j.Logger;

public class RefreshProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	private static final Logger LOG = Logger.getLogger(RefreshProcessor.class);
	private final static String NAME = "refreshSession";

	public RefreshProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		String coAppName = apiRequest.getCoAppName();
		String gSessionId = apiRequest.getParameter("gSessionId", null);
		String coSessionId = apiRequest.getCoSessionID();
		String clientIP = apiRequest.getClientIP();
		if (LOG.isDebugEnabled()) {
			LOG.debug("get refresh parameter(gSessId, coApp, coSessId, ip)=" + gSessionId + ", " + coAppName + ", " + coSessionId + ", " + clientIP);
		}

		ISSOSession ssoSession = this.idsCtx.getSSOSessionManager().findSSOSession(gSessionId);
		if (ssoSession == null) {
			LOG.info("SSOSession[" + gSessionId + "] is not exist in IDS Server, so can not to refresh");
			// In the fallback, the id bound to this co-app session replaces the request's id, so
			// the response reports the session actually refreshed, which can differ from the one
			// the client sent.
			String ssoSessionId = this.idsCtx.getSSOSessionManager().getGSessionId(coAppName, coSessionId);
			ssoSession = this.idsCtx.getSSOSessionManager().findSSOSession(ssoSessionId);
			if (ssoSession == null) {
				this.idsCtx.getLogManager().logLoginEvent("刷新ssoToken[" + gSessionId + "]失败", "SYSTEM", clientIP, gSessionId, -1, coAppName, coSessionId,
						"会话已过期");

				// The exception text starts with the requested id, then "||", then the message.
				String des = gSessionId + "||会话[" + gSessionId + "]已过期";
				throw new IdMException(10, des);
			}
			gSessionId = ssoSessionId;
		}
		this.idsCtx.getSSOSessionManager().updateLastAcess(gSessionId);
		this.idsCtx.getLogManager().logLoginEvent("刷新ssoToken[" + gSessionId + "]成功", "SYSTEM", clientIP, gSessionId, 0, coAppName, coSessionId, "会话延期成功");

		apiResponse.setCode(1);
		apiResponse.setDataKeys(new String[] { gSessionId, "刷新ssoToken[" + gSessionId + "]成功" });
		apiResponse.setDescription("刷新ssoToken[" + gSessionId + "]成功");
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
