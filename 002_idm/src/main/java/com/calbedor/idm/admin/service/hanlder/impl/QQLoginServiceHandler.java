/*
 * Gives QQ login its own entry point by delegating to the handler registered as "openAuthLogin",
 * with the request attribute regFrom preset to "QQ". The start and stop methods only switch the
 * status string that getStatus reports.
 */
package com.calbedor.idm.admin.service.hanlder.impl;

import com.calbedor.idm.admin.service.hanlder.IServiceHandler;
import com.calbedor.idm.model.IDSContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * QQ号码登录服务ServiceHandler
 */
public class QQLoginServiceHandler extends AbstractOAuthAppLoginServiceHandler {
	private static final Logger logger = Logger.getLogger(QQLoginServiceHandler.class);
	/**
	 * Holds "stop" until start() runs; only start() and stop() change it.
	 */
	private String status = "stop";
	private IDSContext idsCtx;

	public QQLoginServiceHandler(IDSContext idsCtx) {
		super.setIdsCtx(idsCtx);
		this.idsCtx = idsCtx;
	}

	public Object getManagedInstance() {
		return null;
	}

	public String getStatus() {
		return this.status;
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		IServiceHandler oAuthServiceHandler = idsCtx.getServiceHandlerManager().getServiceHanlder("openAuthLogin");
		if (oAuthServiceHandler == null) {
			logger.error("can not find open auth ServiceHandler from qq service handler by type: openAuthLogin");
			// If no handler is registered, the method only logs and returns, without throwing or
			// writing to the response.
			return;
		}
		// The attribute is read only when the request has no regFrom parameter.
		request.setAttribute("regFrom", "QQ");
		logger.debug("set regFrom[QQ] request attribute from qq LoginService handler!");
		oAuthServiceHandler.service(request, response);
	}

	public void start() {
		status = "start";
		logger.info("qq loginService handler init successfully, idsCtx: " + idsCtx + ";");
	}

	public void stop() {
		status = "stop";
		logger.info("qq loginService handler stopped successfully!");
	}
}
