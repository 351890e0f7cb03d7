/*
 * Answers whether the server is running: a simple response with code 0 when it is, and error -7
 * when it is not. The coAppName parameter appears only in the debug log and does not affect the
 * result.
 */
package com.calbedor.idm.api.remote.sys;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.exception.IdMException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 查询并返回IDS的状态信息(一个字符串，用于判断IDS是否正常启动)  -- 方法 qServerStatus
 */
public class QServerStatusAction extends GenericAction {
	private static final Logger LOG = Logger.getLogger(QServerStatusAction.class);
	//服务类型名
	private static final String SERVICE_NAME = "qServerStatus";
	//服务版本号
	private static final String SERVICE_VERSION = "1.0";
	//服务数据Schema
	private static final String SERVICE_SCHEMA = "";
	public String doService(HttpServletRequest request) throws IdMException {
		String coAppName = getParameter(request, "coAppName");
		if(LOG.isDebugEnabled()) {
			LOG.debug("check sso status, coAppName = " + coAppName);
		}
		// The answer depends only on idmServer.isRunning, so it is the same for every caller.
		if(idmServer.isRunning()) {
			return getSimpleResponseXML(0,"sso Server is Running");
		} else {
		    return super.getErrorResponseXML(-7,"SSO Server is not running",QServerStatusAction.class);
		}
	}
	@Override
	protected String getSequenceId() {
		return "";
	}
	@Override
	protected String getServiceSchema() {
		return SERVICE_SCHEMA;
	}
	@Override
	public String getServiceType() {
		return SERVICE_NAME;
	}
	@Override
	protected String getServiceVersion() {
		return SERVICE_VERSION;
	}
}
