/*
 * Prepares a login from the application's own login page so that a separate auto-submit page can
 * post it onward. The constructor captures the original request: its URL as the relay state, its
 * query string and POST parameters, and the username and password read through config-named
 * fields. The first three are also stored Base64-encoded, but the query string and POST parameters
 * only when they are non-empty. doRequest copies these values, together with the IdP URL, the
 * co-app name, the session id and the after-login URLs, into request attributes. It then forwards
 * to the service provider's auto-submit page. Because the values are captured in the constructor,
 * the object must be built from the request being handled.
 */
package com.calbedor.idm.saml.interact.impl.simple.request;

import com.calbedor.idm.exception.ServiceProviderException;
import com.calbedor.idm.saml.interact.IResponse;
import com.calbedor.idm.saml.interact.RequestBase;
import com.calbedor.idm.saml.sp.core.IServiceProvider;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 类功能描述： 自有登录页的认证请求，转发到autoSubmitPage 提交
 */

public class SimpleSelfPageLoginRedirectRequest extends RequestBase {

	private String userNameField;
	private String passwordField;
	private String selfLoginPageUserName ;
	private String selfLoginPagePassword ;
	private String relayState ;
	/**
	 * The Base64 query-string and POST-parameter fields stay null when their source is empty, and
	 * doRequest then leaves the matching attribute unset.
	 */
	private String base64relayState ;
	private String queryString;
	private String base64QueryString ;
	private String originalPostParameters ;
	private String base64OriginalPostParameters ;
	private static final Logger LOG = Logger
			.getLogger(SimpleSelfPageLoginRedirectRequest.class);

	public SimpleSelfPageLoginRedirectRequest(IServiceProvider sp,HttpServletRequest request) {
		
		this.requestType = "SimpleSelfPageLoginRedirectRequest";
		// getRequestURL excludes the query string, which is why the query string is captured
		// separately below.
		this.relayState = request.getRequestURL().toString();//把request url 存起来
		this.base64relayState = Base64Util.encode(relayState);
		this.queryString = request.getQueryString();
		//储存 queryString，很多get都把form提交放到queryString里面来了，self登录页在认证前要把这个带上
		if(!StringHelper.isEmpty(queryString)){
			this.base64QueryString = Base64Util.encode(queryString);
		}
		this.originalPostParameters = RequestUtil.getPostParametersAsString(request);
		if(!StringHelper.isEmpty(originalPostParameters)){
			this.base64OriginalPostParameters = Base64Util.encode(originalPostParameters);
		}
		
		this.serviceProvider = sp;
		
		this.userNameField = sp.getConfig().getConfig("sso.selfLoginPage.userName.field","userName");
		this.passwordField = sp.getConfig().getConfig("sso.selfLoginPage.password.field","password");
		this.selfLoginPageUserName = request.getParameter(userNameField);
		this.selfLoginPagePassword = request.getParameter(passwordField);
		
		// 日志中的post参数去掉密码部分
		String originalPostParametersWithoutPwd = null; 
		// Masks the password for logging by searching for the first occurrence of the field name,
		// then for the password value after it. For example, with "a=1&password=xyz&b=2", field
		// "password" and value "xyz", the field starts at 4 and the value at 13, so the logged
		// text is "a=1&" plus "&b=2", giving "a=1&&b=2".
		if(originalPostParameters!=null && -1 != originalPostParameters.indexOf(passwordField)){
			int passwordFieldIndex = originalPostParameters.indexOf(passwordField);
			int passwordValueIndex = originalPostParameters.indexOf(selfLoginPagePassword, passwordFieldIndex + passwordField.length());
			// When the value is not found after the field name, everything from the field name
			// onward is dropped, so nothing after it is logged.
			if(passwordValueIndex == -1){
				originalPostParametersWithoutPwd = originalPostParameters.substring(0,passwordFieldIndex);
			}else{
				originalPostParametersWithoutPwd = originalPostParameters.substring(0,passwordFieldIndex)+originalPostParameters.substring(passwordValueIndex+selfLoginPagePassword.length());
			}
		}else{
			originalPostParametersWithoutPwd = originalPostParameters;
		}
		LOG.info("relayState: "+relayState+"; queryString: "+queryString+"; postParamters: "+originalPostParametersWithoutPwd);
		LOG.info("userNameField: "+userNameField+"; passwordField="+passwordField);
		LOG.debug("selfLoginPageUserName: "+selfLoginPageUserName+"; originalPostParameters: "+originalPostParametersWithoutPwd);
		
	}

	@Override
	public IResponse doRequest(HttpServletRequest request,HttpServletResponse response) throws ServiceProviderException {
		//转发到autoSubmitPage 提交认证
		
		LOG.info("is about to forward to: "+ serviceProvider.getAutoSubmitPage());
		LOG.debug("selfLoginPageUserName: "+selfLoginPageUserName);
		
		
		
		// Attributes are set before the forward so that the forwarded page sees them within the
		// same request.
		request.setAttribute("request_type", this.requestType);
		
		// The IdP URL is passed Base64-encoded, matching the relay state, query string and POST
		// parameters.
		request.setAttribute("targetURL", Base64Util.encode(serviceProvider.getIDPUrl()));
		request.setAttribute("coAppName", this.serviceProvider.getCoAppName());
		// getSession() creates a session if none exists, so a session id is always available here.
		request.setAttribute("coSessionId",request.getSession().getId());
		
		//把登录信息放到request ，供autoSubmitPage 使用
		request.setAttribute("sso.selfLoginPage.userName.field", userNameField);
		request.setAttribute("sp.simple.selfLoginPage.userName.vale", selfLoginPageUserName);
		request.setAttribute("sso.selfLoginPage.password.field", passwordField);
		request.setAttribute("sp.simple.selfLoginPage.password.value", selfLoginPagePassword);
		request.setAttribute("RelayState", base64relayState);
		//储存 queryString，很多get都把form提交放到queryString里面来了，self登录页在认证前要把这个带上
		if(!StringHelper.isEmpty(base64QueryString)){
			request.setAttribute("queryString", base64QueryString);
		}
		if(!StringHelper.isEmpty(base64OriginalPostParameters)){
			request.setAttribute("postParameters", base64OriginalPostParameters);
		}
		
	
		// Both after-login URLs come from helper methods in RequestBase and are passed on without
		// checks.
		String afterLoginOKUrl = getAferLoginOkUrl(request);
		String afterLoginFailUrl =  getAferLoginFailUrl(request);
		
		request.setAttribute("afterLoginOK.gotoUrl", afterLoginOKUrl);
		request.setAttribute("afterLoginFail.gotoUrl", afterLoginFailUrl);
		
	
		try {
			// Both ServletException and IOException from the forward are wrapped the same way,
			// with a message naming the auto-submit path.
			request.getRequestDispatcher(serviceProvider.getAutoSubmitPage()).forward(request, response);
		
		} catch (ServletException e) {
			LOG.error("error while redicect to autoSubmit page",e);
			throw new ServiceProviderException("重定向到"+serviceProvider.getAutoSubmitPage()+"时发生异常，请确认路径是否正确!",e);
		}catch ( IOException e) {
			LOG.error("error while redicect to autoSubmit page",e);
			throw new ServiceProviderException("重定向到"+serviceProvider.getAutoSubmitPage()+"时发生异常，请确认路径是否正确!",e);
		}
		
		// The forwarded page produces the response, so no IResponse is returned.
		return null;
		
	}



	public IServiceProvider getServiceProvider() {
		return this.serviceProvider;
	}

}
