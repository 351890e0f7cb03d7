/*
 * Handles a login posted from the application's own login page. The username and password field
 * names come from config (defaulting to "userName" and "password"), and their values are read from
 * the request parameters. The request is rejected only when both values are empty. Otherwise it
 * goes through the "httpClient" transporter, and the XML text it returns is handed to the client
 * protocol manager's response resolver, whose result is returned.
 */
package com.calbedor.idm.saml.interact.impl.simple.request;

import com.calbedor.idm.exception.ServiceProviderException;
import com.calbedor.idm.saml.interact.IResponse;
import com.calbedor.idm.saml.interact.RequestBase;
import com.calbedor.idm.saml.sp.core.IServiceProvider;
import com.calbedor.idm.saml.sp.transporter.ITransporter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 类功能描述： httpPost方式提交的自有登录页认证请求
 */

public class SimpleSelfPageLoginHttpPostRequest extends RequestBase {

	private static final Logger LOG = Logger
			.getLogger(SimpleSelfPageLoginHttpPostRequest.class);

	public SimpleSelfPageLoginHttpPostRequest(IServiceProvider sp,HttpServletRequest request) {
		
		this.requestType = "SimpleSelfPageLoginHttpPostRequest";
		
		this.serviceProvider = sp;
		
		LOG.info("create requestSimpleSelfPageLoginHttpPostRequest;");
	}

	@Override
	public IResponse doRequest(HttpServletRequest request,HttpServletResponse response) throws ServiceProviderException {
		//http post 方式的request ，不用构造什么 saml协议了，直接首先获取用户输 的用户名密码。
		String userNameField = getServiceProvider().getConfig().getConfig("sso.selfLoginPage.userName.field","userName");
		String passwordField = getServiceProvider().getConfig().getConfig("sso.selfLoginPage.password.field","password");
		String selfLoginPageUserName = "";
		// getParameter returns null when the field is absent; the null checks below turn that into
		// an empty string before the length test.
		selfLoginPageUserName = request.getParameter(userNameField);
		String selfLoginPagePassword="";
		selfLoginPagePassword = request.getParameter(passwordField);
		
		// The password value is masked in the log, while the username is written as received.
		LOG.debug("this is a http post login request, userNameField: "+userNameField+"; passwordField: "+passwordField+"; selfLoginPageUserName: "+selfLoginPageUserName+"; selfLoginPagePassword: ******");
		
		
		if(selfLoginPageUserName==null) selfLoginPageUserName="";
		if(selfLoginPagePassword==null) selfLoginPagePassword="";
		
		// Only the case where both values are empty fails; for example, username "a" with an empty
		// password still goes on to the transporter.
		if(selfLoginPageUserName.length() == 0 && selfLoginPagePassword.length() == 0) {
			throw new ServiceProviderException("登录失败，用户名和密码均为空。 ");
		}
		// The transporter is looked up only after the empty-credential check, so empty input
		// throws even when no transporter is configured.
		ITransporter transporter = this.serviceProvider.getTransporterManager().getTransporter("httpClient");
		if (transporter == null) {
			LOG.error("can not find Transporter by name: httpClient");
			return null;
		}
		
		
		// The transporter receives this request object together with the servlet request and
		// response, and returns the reply as a string.
		String xmlResponse = transporter.doTransport(this,request,response);
		
		
		
		LOG.debug( "xmlResponse of SimpleSelfPageLoginHttpPostRequest is:  "+xmlResponse);
		// The resolver's result is returned unchanged, whatever IResponse type it produces.
		IResponse toeknResponse = this.serviceProvider.getClientProtocolManager().getResponseResolver().resolve(xmlResponse);
		

		return toeknResponse;

	}



	public IServiceProvider getServiceProvider() {
		return this.serviceProvider;
	}

}
