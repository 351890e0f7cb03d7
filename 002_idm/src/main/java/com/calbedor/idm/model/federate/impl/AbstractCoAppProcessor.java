/*
 * Gates federated co-application requests: the final service method builds a CoApp from the
 * qualifiedName, appKey and appSecret request parameters, asks the context's co-app service to
 * validate it, and only on acceptance hands the request to the subclass's service overload.
 * Subclasses supply that overload and their own logger.
 */
package com.calbedor.idm.model.federate.impl;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.federate.IFederateMethodProcessor;
import com.calbedor.idm.util.RequestUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public abstract class AbstractCoAppProcessor implements
		IFederateMethodProcessor {

	protected IDSContext idsCtx;

	public AbstractCoAppProcessor(IDSContext idsCtx) {
		super();
		this.idsCtx = idsCtx;
	}
	
	@Override
	public final void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		CoApp coApp = buildFromRequest(request);
		
		// Starts rejected so that a validation exception, which is only logged, still leads to the
		// 401 response below.
		boolean accept = false;
		
		try {
			accept = idsCtx.getServiceContext().getCoAppService().validateFederatedClient(coApp);
		} catch (IdMException e) {
			getLogger().error(new StringBuilder("validateFederatedClient error, coApp[")
					.append(coApp).append("]").toString(), e);
		}
		
		// Rejected clients get status 401 with no body, and the subclass handler is never reached.
		if(!accept) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			getLogger().warn(new StringBuilder("unauthorized coapp[").append(coApp).append("]").toString());
			return;
		}
		
		service(coApp, request, response);
	}
	
	/**
	 * Overridable; each parameter is read through the RequestUtil trim helper, so surrounding
	 * whitespace is dropped.
	 */
	protected CoApp buildFromRequest(HttpServletRequest request) {
		CoApp coApp = new CoApp();
		coApp.setQualifiedName(RequestUtil.getParameterAndTrim(request, "qualifiedName"));
		coApp.setAppKey(RequestUtil.getParameterAndTrim(request, "appKey"));
		coApp.setAppSecret(RequestUtil.getParameterAndTrim(request, "appSecret"));
		return coApp;
	}

	protected abstract void service(CoApp coApp, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException;

	protected abstract Logger getLogger();

}
