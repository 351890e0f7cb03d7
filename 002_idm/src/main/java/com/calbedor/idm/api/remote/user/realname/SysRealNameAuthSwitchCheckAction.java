/*
 * Reports whether real-name authentication is switched on by reading the global setting
 * sys.reg.realname.auth, with false as the default.
 */
package com.calbedor.idm.api.remote.user.realname;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.exception.IdMException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class SysRealNameAuthSwitchCheckAction extends GenericAction {
	private static final Logger LOG = Logger.getLogger(SysRealNameAuthSwitchCheckAction.class);
	
	private static final String SERVICE_NAME = "sysRealNameAuthSwitchCheck";
	private final static String SERVICE_VERSION = "1.0";		
	private final static String SERVICE_SCHEMA = "";
	
	public String doService(HttpServletRequest request) throws IdMException{
		boolean isOpenAuth = idmServer
				.getGlobalConfigMgr()
				.getConfigValueAsBool("sys.reg.realname.auth",false);
		
		LOG.debug(new StringBuilder("sys real name auth is ").append(isOpenAuth).toString());
		
		// Code 11 with the "closed" message is the default, so a missing setting reports 11; an
		// enabled setting switches to code 10 and the "open" message.
		int code = 11;
		String msg = "系统已关闭实名认证！";
		if(isOpenAuth){
			code = 10;
			msg = "系统已开启实名认证！";
		}
		
		// No request parameters or authentication are used; the reply depends only on
		// configuration.
		return super.getSimpleResponseXML(code, msg);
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
