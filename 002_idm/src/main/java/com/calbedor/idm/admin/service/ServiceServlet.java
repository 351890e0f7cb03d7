/*
 * Routes HTTP requests on the service endpoint to pluggable handlers. init takes the
 * IdentityServer stored in the servlet context attribute "idmServer" and gets its handler manager.
 * service picks a handler by the idsServiceType request parameter. destroy stops that manager, so
 * the manager's life ends with this servlet.
 */
package com.calbedor.idm.admin.service;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.admin.service.hanlder.IServiceHandler;
import com.calbedor.idm.admin.service.hanlder.IServiceHandlerManager;
import com.calbedor.idm.api.remote.ActionResponseHelper;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.RequestUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.util.StringHelper;

public class ServiceServlet extends HttpServlet {
	private static final Logger LOG = Logger
			.getLogger(ServiceServlet.class);
	private static final long serialVersionUID = 1L;
	private IServiceHandlerManager serviceHandlerManager;
	private IdentityServer idmServer;

	@Override
	public void init() throws ServletException {
		super.init();
		this.idmServer = (IdentityServer) getServletContext().getAttribute(
				"idmServer");
		// getModelService may return null when the server did not start; the manager then stays
		// null and every request takes the failure branches below.
		IDSContext idsCtx = idmServer.getModelService();
		if (idsCtx != null) {
			this.serviceHandlerManager = idsCtx.getServiceHandlerManager();
		}

	}

	@Override
	public void destroy() {
		if (this.serviceHandlerManager != null) {
			this.serviceHandlerManager.stop();
		}
		super.destroy();
	}

	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// A bare GET with no query string (for example "GET /service") acts as a health probe. It
		// answers "It works!" if a manager was found, otherwise "It didn't work!", and consults no
		// handler.
		if("GET".equalsIgnoreCase(request.getMethod())
				&& StringHelper.isEmpty(request.getQueryString())) {
			String responMsg="It works!";
			if(this.serviceHandlerManager==null){
				responMsg = "It didn't work!";
			}
			response.getWriter().print(responMsg);
			response.getWriter().flush();
			return;
		}
		String hanlderType = RequestUtil.getParameterAndTrim(request,
				IServiceHandler.TYPE);
		LOG.debug(new StringBuilder("hanlder type in request is: ").append(
				hanlderType).toString());
		if (this.serviceHandlerManager == null) {
			LOG.warn(new StringBuilder("serviceHandlerManager is null! ")
					.append(this.idmServer.getStartError())
					.toString());
			// Only the remote API type gets an XML error body, with code -2 and the server's start
			// error; every other type gets an empty response.
			if (IServiceHandler.HANLDER_REMOTEAPI.equals(hanlderType)) {
				response.setContentType("text/xml;charset=utf-8");
				
				String responseMsg = ActionResponseHelper.getErrorResponseXML(
						-2, idmServer.getStartError().toString(),
						ServiceServlet.class, null);
				response.getWriter().print(responseMsg);
				response.getWriter().flush();
			}
			return;
		}
		IServiceHandler serviceHandler = this.serviceHandlerManager
				.getServiceHanlder(hanlderType);
		// An unknown type is logged and answered with an empty body.
		if (serviceHandler == null) {
			LOG.warn(new StringBuilder(
					"can not find hanlder by type: ")
					.append(hanlderType).toString());
			return;
		}
		serviceHandler.service(request, response);
	}

}
