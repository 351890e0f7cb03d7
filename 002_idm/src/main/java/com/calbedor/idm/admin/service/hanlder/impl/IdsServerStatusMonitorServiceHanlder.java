/*
 * Liveness probe for the identity server. service answers each request with "alive,<host
 * address>,<socket port>". The address comes from the local host and the port from the server held
 * in the context. coAppName is read only for the debug log. start and stop only switch the status
 * string; nothing is created or released.
 */
package com.calbedor.idm.admin.service.hanlder.impl;

import com.calbedor.idm.admin.service.hanlder.IServiceHandler;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.RequestUtil;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 统一认证系统监控类
 */
public class IdsServerStatusMonitorServiceHanlder implements IServiceHandler {
	private static final Logger logger = Logger.getLogger(IdsServerStatusMonitorServiceHanlder.class);
	private IDSContext idsCtx;
	private String stauts = STAUTS_STOP;

	public IdsServerStatusMonitorServiceHanlder(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public void start() {
		this.stauts = STAUTS_START;
		logger.info("IdsServer StatusMonitorServiceHanlder start");
	}

	public void stop() {
		this.stauts = STAUTS_STOP;
		logger.info("IdsServer StatusMonitorServiceHanlder stop");
	}

	public Object getManagedInstance() {
		return null;
	}

	public String getStatus() {
		return this.stauts;
	}

	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String coAppName = RequestUtil.getParameterAndTrim(request, "coAppName");
		
		// If this machine's own name cannot be resolved, UnknownHostException (an IOException)
		// reaches the caller, and no body is written.
		InetAddress idsNetAddress = InetAddress.getLocalHost();
		String idsHost = idsNetAddress.getHostAddress();
		int backSocketPort = this.idsCtx.getServer().getSocketPort();
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder().append("get idsNetAddress[").append(idsNetAddress)
					.append("], idsHost[").append(idsHost)
					.append("], backSocketPort[").append(backSocketPort)
					.append("] by coAppName[").append(coAppName)
					.append("]").toString());
		}

		response.getWriter().write(new StringBuilder().append("alive,").append(idsHost).append(",").append(backSocketPort).toString());

	}
}
