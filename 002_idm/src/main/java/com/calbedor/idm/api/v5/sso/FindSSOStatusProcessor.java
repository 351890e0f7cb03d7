/*
 * Reports the state of the SSO session tied to an app name and an app SSO token as an ssoFlag in
 * the message or description. ssoFlag=0 means no session was found (code 10) and ssoFlag=1 means a
 * session without a login (code 11). ssoFlag=2 means a logged-in session, returned with code 1 and
 * the current user.
 */
package com.calbedor.idm.api.v5.sso;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.session.ISSOSession;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>Title: FindSSOStatusProcessor</p>
 * <p>Description: 根据<协作应用名称 : 协作应用SSO票据>判断当前SSO会话是否登录，是否过期（失效）</p>
 */
public class FindSSOStatusProcessor implements IAPIProcessor {

	/**
	 * IDSContext 上下文
	 */
	private IDSContext idsCtx;
	private static final Logger LOG = Logger.getLogger(FindSSOStatusProcessor.class);
	private static final String NAME = "qSSOStatus";

	public FindSSOStatusProcessor(IDSContext idsCtx) {
		super();
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		String coAppName = apiRequest.getCoAppName();
		// A missing token parameter becomes an empty string and is still passed to the session
		// lookup.
		String coAppSSOToken = apiRequest.getParameter("coAppSSOToken", "");
		if (LOG.isDebugEnabled()) {
			LOG.debug("check sso status, coAppName = " + coAppName + ", coAppSSOToken = " + coAppSSOToken);
		}
		ISSOSession gSession = idsCtx.getSSOSessionManager().findSSOSession(coAppName, coAppSSOToken);
		if (gSession == null) {
			LOG.info("(app, coAppSSOToken=" + coAppName + ", " + coAppSSOToken + "), gSess=null!");
			String message = coAppSSOToken
					+ ","
					+ "ssoFlag=0,false";
			throw new IdMException(10, message);
		}
		if (!gSession.isLogined()) {
			String message = coAppSSOToken
					+ ","
					+ "ssoFlag=1,false";
			throw new IdMException(11, message);
		}
		// get current login user
		User user = idsCtx.getServiceContext().getUserService().findByName(gSession.getLoginUserName(), gSession.getLoginUserSource());
		apiResponse.setCode(1);
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("text", user);

		// For token t1 and global ID g9 the description reads t1,g9,ssoFlag=2.
		String msg = coAppSSOToken
				+ ","
				+ gSession.getGlobalId()
				+ ",ssoFlag=2";
		apiResponse.setDescription(msg);
		apiResponse.setProperties(properties);
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

}
