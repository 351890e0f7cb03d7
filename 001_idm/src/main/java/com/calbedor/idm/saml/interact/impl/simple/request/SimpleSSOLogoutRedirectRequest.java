/*
 * Performs single sign-out through the transporter registered as "httpClient", then redirects the
 * browser. The redirect target is picked in order: the trimmed "afterLogoutOK.gotoUrl" request
 * parameter if it passes the same-host check, then the same key from the service provider's
 * config, then the application's context root. If no transporter is found, the method returns null
 * before any redirect is sent. A failed redirect is wrapped in a ServiceProviderException, so
 * doRequest either returns null or throws.
 */
package com.calbedor.idm.saml.interact.impl.simple.request;

import com.calbedor.idm.exception.ServiceProviderException;
import com.calbedor.idm.saml.interact.IResponse;
import com.calbedor.idm.saml.interact.RequestBase;
import com.calbedor.idm.saml.sp.core.IServiceProvider;
import com.calbedor.idm.saml.sp.transporter.ITransporter;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 类功能描述：
 * 单点登出，登出后重定向到afterLogoutOK.gotoUrl
 */

public class SimpleSSOLogoutRedirectRequest extends RequestBase {

	private static final Logger LOG = Logger
			.getLogger(SimpleSSOLogoutRedirectRequest.class);

	/**
	 * The request argument is not read here; only the request type and the service provider are
	 * stored.
	 */
	public SimpleSSOLogoutRedirectRequest(IServiceProvider sp,HttpServletRequest request) {
		
		this.requestType = "SimpleSSOLogoutRedirectRequest";
		this.serviceProvider = sp;
		LOG.info("create requestSimpleSSOLogoutRedirectRequest;");
	}

	@Override
	public IResponse doRequest(HttpServletRequest request,HttpServletResponse response) throws ServiceProviderException {
		// A missing "httpClient" transporter only logs and returns null, so the caller gets no
		// redirect and no exception.
		ITransporter transporter = this.serviceProvider.getTransporterManager().getTransporter("httpClient");
		if (transporter == null) {
			LOG.error("can not find Transporter by name: httpClient");
			return null;
		}
		// The transport result is discarded; only the logout call's side effect matters, and it
		// must finish before the redirect below commits the response.
		transporter.doTransport(this,request,response);

		// 登出后的跳转地址：先取请求参数，再取配置文件，最后用应用根路径
		String redirectUrl = RequestUtil.getParameterAndTrim(request,"afterLogoutOK.gotoUrl");
		// A parameter that points to another host is logged and cleared, so it falls through to
		// the config value instead of being used as a redirect target.
		if(!StringHelper.isEmpty(redirectUrl) && !RequestUtil.isSameHostUrl(request, redirectUrl)){
			LOG.warn("afterLogoutOK.gotoUrl in HttpRequest is not on this host, ignored: "+redirectUrl);
			redirectUrl = null;
		}
		// The config value is taken as it is, without the same-host check applied to the request
		// parameter.
		if(StringHelper.isEmpty(redirectUrl)){
			LOG.info("there is not afterLogoutOK.gotoUrl parameter in HttpRequest, get it from configFile");
			redirectUrl = this.serviceProvider.getConfig().getConfig("afterLogoutOK.gotoUrl");
		}
		if(StringHelper.isEmpty(redirectUrl)){
			LOG.info("there is not afterLogoutOK.gotoUrl parameter in configFile, set context root as redirectUrl");
			redirectUrl = RequestUtil.getContextRoot(request);
		}
		
		LOG.info("redirectUrl is: "+redirectUrl+", about to redirect.");
		
		try {
			// sendRedirect commits the response, so nothing may write to it after this call.
			response.sendRedirect(redirectUrl);
			
		} catch (IOException e) {
			LOG.error("error while doSSoLougou and redirect back to: "+redirectUrl, e);
			throw new ServiceProviderException("单点登出后，重定向到： "+redirectUrl+"发生错误！",e);
		}
		
		return null;
		
	}

	public IServiceProvider getServiceProvider() {
		return this.serviceProvider;
	}

}
