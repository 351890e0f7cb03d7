/*
 * Auto-login servlet that matches its base except that the global session id comes from the SSO
 * session manager's session for this request rather than from IdentityServer.
 */
package com.calbedor.idm.admin.servlet;

import com.calbedor.idm.model.session.ISSOSessionManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AutoLoginServletV2 extends AutoLoginServletBase {
	private static final long serialVersionUID = 1L;
	
	public String getSSOSessionId(HttpServletRequest request, HttpServletResponse response) {
		ISSOSessionManager sm = idsServer.getModelService().getSSOSessionManager();
		return sm.getSSOSession(request, response).getId();
	}
}
