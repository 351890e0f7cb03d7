/*
 * Routes federated-authentication calls by the trimmed "method" request parameter to the processor
 * that the context's federated auth server returns for it. That processor reads the request and
 * writes the response itself. The lifecycle methods only change a status string, and the managed
 * instance is the federated auth server.
 */
package com.calbedor.idm.admin.service.hanlder.impl;

import com.calbedor.idm.admin.service.hanlder.IServiceHandler;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.federate.IFederateMethodProcessor;
import com.calbedor.idm.util.RequestUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 联合认证(OAuth2)服务: /service?idsServiceType=federatedAuth&method=..., 按method交给联合认证服务器的处理器
 */
public class FederatedAuthServiceHandler implements IServiceHandler {
	private static final Logger LOG = Logger.getLogger(FederatedAuthServiceHandler.class);
	private IDSContext idsCtx;
	private String stauts = STAUTS_STOP;

	public FederatedAuthServiceHandler(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public void start() {
		this.stauts = STAUTS_START;
	}

	public void stop() {
		this.stauts = STAUTS_STOP;
	}

	public Object getManagedInstance() {
		return this.idsCtx.getFederatedAuthServer();
	}

	public String getStatus() {
		return this.stauts;
	}

	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String method = RequestUtil.getParameterAndTrim(request, "method");
		IFederateMethodProcessor processor = this.idsCtx.getFederatedAuthServer().getFederateMethodProcessor(method);
		// An unknown or missing method is only logged. Nothing is written to the response and no
		// error status is set.
		if (processor == null) {
			LOG.warn("can not find federate method processor by method: " + method);
			return;
		}
		processor.service(request, response);
	}
}
