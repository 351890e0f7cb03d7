/*
 * Contract for request handlers chosen by name. TYPE is the request parameter that carries the
 * name. The HANLDER_/HANDLER_ constants are the keys under which handlers are registered. The
 * STAUTS_ values are what getStatus reports.
 */
package com.calbedor.idm.admin.service.hanlder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IServiceHandler {
	public final String TYPE = "idsServiceType";
	public final String STAUTS_START = "start";
	public final String STAUTS_STOP = "stop";
	public final String HANLDER_SSOAPI = "ssoapi";// sso api的处理类别名称
	public final String HANLDER_REMOTEAPI = "remoteapi";// remote api的处理类别名称
	public final String HANLDER_HTTPSSO = "httpssoservice";// HttpSSO服务处理类别名称
	public final String HANDLER_USEREXPORT = "userExport";
	public static final String HANLDER_COAPP_STATUS_MONITOR = "coAppStatusMonitor";//协同应用状态监控服务处理类名
	public static final String HANLDER_REALNAME_AUTH="realNameAuthentication"; //实名认证
	public static final String HANDLER_OPEN_AUTH_LOGIN="openAuthLogin";
	public static final String HANDLER_SINA_WEIBO_LOGIN="sinaWeiboLogin";
	public static final String HANDLER_RENREN_LOGIN="renrenLogin";
	public static final String HANDLER_QQ_LOGIN="qqLogin";
	public static final String HANDLER_KAIXIN_LOGIN="kaixinLogin";
	public static final String HANDLER_DOUBAN_LOGIN="doubanLogin";
	public static final String HANDLER_IDS_STATUS_MONITOR="idsStatusMonitor";
	
	public  void start();
	public  void stop();
	
	/**
	 * The handler writes its whole response itself; the servlet returns right after this call.
	 */
	public void service(HttpServletRequest request,	HttpServletResponse response) throws ServletException, IOException;
	
	/**
	 * Gives the object the handler controls; handlers that wrap nothing return null.
	 */
	public Object getManagedInstance();
	public String getStatus();
}
