/*
 * Serves the HTTP SSO protocol. start creates and starts an HttpSSOServiceOperatorManager. service
 * picks the operator named by the serviceName parameter, lets it process the request with the
 * shared context, and writes the string it returns as UTF-8 XML. A missing operator gives a 404
 * error document. An exception raised while the reply is built gives a 500 document carrying the
 * exception message. The constructor is package-private, so instances are made within this
 * package.
 */
package com.calbedor.idm.admin.service.hanlder.impl;

import com.calbedor.idm.admin.service.hanlder.IServiceHandler;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.service.httpsso.HttpSSOServiceOperatorManager;
import com.calbedor.idm.model.service.httpsso.HttpSSOServiceOperatorResponseHelper;
import com.calbedor.idm.model.service.httpsso.IHttpSSOServiceOperator;
import com.calbedor.idm.model.service.httpsso.IHttpSSOServiceOperatorManager;
import com.calbedor.idm.util.RequestUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class HttpSSOServiceHandler implements IServiceHandler {
	private static final Logger LOG = Logger.getLogger(HttpSSOServiceHandler.class);
	private IDSContext idsCtx;
	private String stauts = STAUTS_STOP;
	private IHttpSSOServiceOperatorManager httpSSOServiceOperatorMgr = null;

	HttpSSOServiceHandler(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}
	
	@Override
	public Object getManagedInstance() {
		return this.httpSSOServiceOperatorMgr;
	}

	@Override
	public String getStatus() {
		return this.stauts;
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		String serviceType = RequestUtil.getParameterSafe(request, "serviceName");

		// The operator lookup comes before the try block. Only errors from process or from the 404
		// helper become the 500 reply.
		IHttpSSOServiceOperator service = this.httpSSOServiceOperatorMgr.getHttpSSOServiceOperator(serviceType);
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("serviceType=[").append(serviceType).append("],service=").append(service)
					.append(",requestInfo =").append(RequestUtil.getRequestInfo(request)).toString());
		}

		String theResponse = null;
		try {
			if (service != null) {
				theResponse = service.process(request, idsCtx);
			} else {
				theResponse = HttpSSOServiceOperatorResponseHelper
						.getErrorResponseXML(404, new StringBuilder("您需要的服务[").append(serviceType).append("]不存在！")
								.toString(), serviceType);
			}
		} catch (Exception ex) {
			LOG.error(ex.getMessage(), ex);
			theResponse = HttpSSOServiceOperatorResponseHelper.getErrorResponseXML(500, ex.getMessage(), null);
			
			// The error path sets the type and writes the reply itself, then returns so the normal
			// send below does not run a second time.
			setResponseType(request, response);
			sendResponse(response, theResponse);
			
			return;
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("[HTTP SSO SERVICE] response info：").append(theResponse).toString());
		}

		setResponseType(request, response);
		sendResponse(response, theResponse);
	}

	@Override
	public void start() {
		this.httpSSOServiceOperatorMgr = new HttpSSOServiceOperatorManager(idsCtx);
		this.httpSSOServiceOperatorMgr.start();
		this.stauts = STAUTS_START;
	}

	@Override
	public void stop() {
		// Only the status is reset; the operator manager stays, and getManagedInstance still
		// returns it.
		this.stauts = STAUTS_STOP;
	}

	protected void sendResponse(HttpServletResponse response, String theResponse) throws IOException {
		response.getWriter().print(theResponse);
		response.getWriter().flush();
	}

	/**
	 * The request is ignored; the type is text/xml in UTF-8 for every reply, errors included.
	 */
	protected void setResponseType(HttpServletRequest request, HttpServletResponse response) {
		response.setContentType("text/xml;charset=utf-8");
	}
}
