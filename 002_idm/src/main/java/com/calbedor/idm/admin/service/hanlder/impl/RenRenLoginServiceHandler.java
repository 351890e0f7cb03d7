/*
 * Handles login requests for the "renren" source by tagging them and passing them to the handler
 * registered as "openAuthLogin", which performs the login. It exposes no managed instance and
 * keeps only a start/stop status.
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
 * 基于人人开放平台的应用登录操作,委托给OpenAuthServiceHandler进行登录操作
 */
public class RenRenLoginServiceHandler extends AbstractOAuthAppLoginServiceHandler {

	
	private static final Logger logger = Logger.getLogger(RenRenLoginServiceHandler.class);
	
	private String status = "stop";
	
	private IDSContext idsCtx;
	
	/** 构造方法.*/
	public RenRenLoginServiceHandler(IDSContext idsCtx) {
		// The parent class also receives the context.
		super.setIdsCtx(idsCtx);
		this.idsCtx = idsCtx;
	}

	@Override
	public Object getManagedInstance() {
		return null;
	}

	@Override
	public String getStatus() {
		return this.status;
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The target handler is looked up on every request. If none is registered, the request is
		// only logged and no response is written.
		IServiceHandler oAuthServiceHandler = this.idsCtx.getServiceHandlerManager()
				.getServiceHanlder("openAuthLogin");
		if(oAuthServiceHandler == null) {
			logger.error("can not find open auth ServiceHandler from renren service handler " 
					+"by type: " + "openAuthLogin");
			return;
		}
		// Set before delegating, so the shared handler receives "renren" as the regFrom attribute.
		request.setAttribute("regFrom", "renren");
		logger.debug("set regFrom[renren] request attribute from renren LoginService handler!");
		oAuthServiceHandler.service(request, response);

	}

	@Override
	public void start() {
		this.status = "start";
		logger.info(new StringBuilder("renren loginService handler init successfully, ")
				.append("idsCtx: ").append(idsCtx).append(";").toString());
	}

	@Override
	public void stop() {
		this.status = "stop";
		logger.info("renren loginService handler stopped successfully!");
	}

}
