/*
 * Reports the SSO login state behind a co-app's token as a query-string style body carrying an
 * ssoFlag. The flag is 0 when either parameter is empty or no SSO session matches the co-app name
 * and token. It is 1 when a session exists but is not logged in, and 2 when it is logged in; flag
 * 2 also carries the user's details. The session comes from the SSO session manager, and the user
 * is then looked up through the UI service by the session's login name.
 */
package com.calbedor.idm.api.remote.session;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.util.StringHelper;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class QSSOStatusAction extends GenericAction {
	private static final Logger LOG = Logger.getLogger(QSSOStatusAction.class);
	//服务类型名
	private static final String SERVICE_NAME = "qSSOStatus";
	//服务版本号
	private static final String SERVICE_VERSION = "1.0";
	//服务数据Schema
	private static final String SERVICE_SCHEMA= "";
	
	public String doService(HttpServletRequest request) throws IdMException {
		IDSContext idsCtx = idmServer.getModelService();
		String coAppName = getParameter(request, "coAppName");
		String coAppSSOToken = getParameter(request, "coAppSSOToken");
		if(LOG.isDebugEnabled()) {
			// Only the token's presence is logged, not its value.
			LOG.debug("check sso status, coAppName = " + coAppName + ", coAppSSOToken present = " + !StringHelper.isEmpty(coAppSSOToken));
		}
		if(StringHelper.isEmpty(coAppName) || StringHelper.isEmpty(coAppSSOToken)) {
			// The Status is not logined.
			return getResponse("ssoFlag=0",false);
		}
		ISSOSession gSession = idsCtx.getSSOSessionManager().findSSOSession(coAppName, coAppSSOToken);
		if(gSession == null) {
			return getResponse("ssoFlag=0",false);
		}
		if(!gSession.isLogined()) {
			// The Status is not logined.
			return getResponse("ssoFlag=1",false);
		} else {
			// The Status is logined.
			User user = null;
			try{
				user = idsCtx.getUIService().findUserByName(gSession.getLoginUserName());
			}catch (IdMException e) {
				// A failed user lookup yields error -4 with the exception message instead of a
				// flag body.
				return super.getErrorResponseXML(-4, 
						 e.getMessage(),QSSOStatusAction.class);
			}
			// A logged-in body has the fixed field order
			// ssoFlag=2&userName=...&userId=...&email=...&nickName=...&trueName=..., built by
			// plain string concatenation.
			return getResponse("ssoFlag=2&userName=" + gSession.getLoginUserName() + 
							   "&userId=" + user.getUserId() + 
						  	   "&email=" + user.getEmail() + 
						       "&nickName=" + user.getNickName() + 
						   	   "&trueName=" + user.getTrueName(),false);
		}
	}
	@Override
	protected String getSequenceId() {
		return "";
	}
	@Override
	protected String getServiceSchema() {
		return SERVICE_SCHEMA;
	}
	@Override
	protected String getServiceVersion() {
		return SERVICE_VERSION;
	}
	@Override
	public String getServiceType() {
		return SERVICE_NAME;
	}
}
