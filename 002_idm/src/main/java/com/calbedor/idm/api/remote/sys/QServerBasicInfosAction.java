/*
 * Returns basic server facts, the release date and the SSO URL, as a name#value list separated by
 * semicolons while the server is running. When the server is not running it returns error -7.
 */
package com.calbedor.idm.api.remote.sys;

import com.calbedor.idm.api.remote.GenericAction;
import com.calbedor.idm.exception.IdMException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 获取Server基础信息的Action
 * 查询IDS基本信息服务  -- 方法 qServerBasicInfos
 */

public class QServerBasicInfosAction extends GenericAction {
	private static final Logger logger = Logger.getLogger(QServerBasicInfosAction.class);
	//服务类型名
	private static final String SERVICE_NAME = "qServerBasicInfos";
	//服务版本号
	private static final String SERVICE_VERSION = "1.0";
	//服务数据Schema
	private static final String SERVICE_SCHEMA = "";
	
	public String doService(HttpServletRequest request) throws IdMException{
		//前一个属性为属性名，后面为属性值，中间用#分隔
		//各属性间用分号分隔
		
		if(idmServer.isRunning()) {
			// The body has the form "sys_ids_key_version#<release date>;sys_ids_sso_url#<sso
			// url>;". Every entry ends with a semicolon, the last one included.
			StringBuffer bf = new StringBuffer();
			bf.append("sys_ids_key_version");
			bf.append("#");
			bf.append(idmServer.getReleaseDateAsString());
			bf.append(";");
			bf.append("sys_ids_sso_url");
			bf.append("#");
			bf.append(idmServer.getSSOUrl());
			bf.append(";");
			if(logger.isDebugEnabled()) {
				logger.debug("server infos:" + bf.toString());
			}
			// Code 0 marks success, and the text carries the list.
			return getSimpleResponseXML(0, bf.toString());
		} else {
			logger.warn("SSO Server is not running");
		    return super.getErrorResponseXML(-7,"SSO Server is not running",QServerBasicInfosAction.class);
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
	protected String getServiceVersion() {
		return SERVICE_VERSION;
	}

	@Override
	public String getServiceType() {
		return SERVICE_NAME;
	}	
}
