/*
 * Exposes the cooperating-application status monitor over HTTP. start creates a CoAppStatusMonitor
 * on the shared context and starts it. service passes the request's operation and coAppName to
 * that monitor and writes the monitor's string reply as the response body.
 */
package com.calbedor.idm.admin.service.hanlder.impl;

import com.calbedor.idm.admin.service.hanlder.IServiceHandler;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.monitor.coapp.ICoAppStatusMonitor;
import com.calbedor.idm.monitor.coapp.impl.CoAppStatusMonitor;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CoAppStatusMonitorServiceHanlder  implements IServiceHandler {
	private static final Logger LOG = Logger.getLogger(CoAppStatusMonitorServiceHanlder.class);
	private IDSContext idsCtx;
	private ICoAppStatusMonitor coAppStatusMonitor;
	private String stauts = STAUTS_STOP;

	public CoAppStatusMonitorServiceHanlder(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	/**
	 * A new monitor is built on each start; service and stop both use this field, so start must
	 * run first.
	 */
	public  void start(){
		this.coAppStatusMonitor=new CoAppStatusMonitor(idsCtx);
		this.coAppStatusMonitor.start();
		this.stauts = STAUTS_START;
		LOG.info("CoAppStatusMonitorServiceHanlder start");
	}
	public  void stop(){
		this.coAppStatusMonitor.stop();
		this.stauts = STAUTS_STOP;
		LOG.info("CoAppStatusMonitorServiceHanlder stop");
	}
	
	public Object getManagedInstance() {
		return this.coAppStatusMonitor;
	}

	public String getStatus() {
		return this.stauts;
	}
	
	public void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String operation = RequestUtil.getParameterAndTrim(request, "operation");
		String coAppName = RequestUtil.getParameterAndTrim(request, "coAppName");
		// A missing or blank operation gets "unknownOperation". coAppName is passed on even when
		// empty, so the monitor decides what an empty name means.
		if(StringHelper.isEmpty(operation)){
			response.getWriter().write("unknownOperation");
			return;
		}
		response.getWriter().write(this.coAppStatusMonitor.updateCoAppStaus(coAppName,operation));
	}
	
	

}
