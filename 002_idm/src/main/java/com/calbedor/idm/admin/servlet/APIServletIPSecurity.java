/*
 * Puts an app-and-IP admission check in front of APIServlet's dispatch. When there is no security
 * controller, or it is not started, requests go straight to the parent. Otherwise the controller's
 * beforeAccept is called with the "appName" parameter and the connection's remote address. A
 * non-null CoApp lets the request through to the parent. An IdMException returns error XML with
 * code 10001, and a null result writes nothing.
 */
package com.calbedor.idm.admin.servlet;

import com.calbedor.idm.api.remote.ActionResponseHelper;
import com.calbedor.idm.common.ISecurityController;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.RequestUtil;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class APIServletIPSecurity extends APIServlet {
	private static final Logger LOG = Logger
			.getLogger(APIServletIPSecurity.class);

	protected ISecurityController securityController;
	private static final long serialVersionUID = 1L;

	@Override
	public void init(ServletConfig sc) throws ServletException {
		super.init(sc);
		// Relies on idsServer having been set by super.init just above.
		securityController = this.idsServer.getModelService()
				.getServerSecurityController();
	}

	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		if (this.securityController == null
				|| !this.securityController.isStarted()) {
			super.service(request, response);
			return;
		}

		String appName = RequestUtil.getParameterSafe(request, "appName");
		// Uses the socket's remote address directly, not the forwarded-header lookup that
		// ADTokenServiceServlet uses.
		String machineIP = request.getRemoteAddr();
		CoApp coApp = null;
		try {
			coApp = this.securityController.beforeAccept(appName, machineIP);
		} catch (IdMException e) {
			LOG.error(e.getMessage(), e);
			String theResponse = ActionResponseHelper.getErrorResponseXML(
					10001, 
					e.getMessage(),
					APIServletIPSecurity.class, null);
			// This error path writes the XML without calling setResponseType.
			sendResponse(response, theResponse);
			return;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("appName:" + appName + ",machineIP:" + machineIP
					+ ",coApp:" + coApp);
		}

		// With a null CoApp the request is not dispatched and the body stays empty.
		if (coApp != null) {
			super.service(request, response);
		}

	}

}
