/*
 * Tells the SSO server about a logout by a server-to-server call instead of a browser redirect.
 * doRequest takes the transporter registered as httpClient from the provider's transporter manager
 * and passes it this request and the servlet objects. The reply text is only logged and null is
 * returned.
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
 * 通过HttpClient向单点登录服务器通知退出
 */
public class SimpleSSOLogoutHttpPostRequest extends RequestBase {

    private static final Logger LOG = Logger.getLogger(SimpleSSOLogoutHttpPostRequest.class);

    /**
     * create a new request for logout.
     * @param sp      knows how to talk to the business system
     * @param request servlet request
     */
    public SimpleSSOLogoutHttpPostRequest(IServiceProvider sp, HttpServletRequest request) {
        // This value, not the class name, is what getRequestType reports.
        requestType = "SimpleSSOLogoutRedirectRequest";
        serviceProvider = sp;
        LOG.info("create request SimpleSSOLogoutRedirectRequest;");
    }

    /**
     * 实施实际的请求，响应内容只记录日志
     *
     * @param request  servlet request
     * @param response servlet response
     * @return 总是返回null
     */
    public IResponse doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServiceProviderException {
    	// The transporter is looked up by name on each call.
    	ITransporter transporter = serviceProvider.getTransporterManager().getTransporter("httpClient");
    	// A missing transporter is logged and the method returns null without throwing, so the
    	// caller cannot tell it apart from a successful call.
    	if (transporter == null) {
            LOG.error("can not find Transporter by name: httpClient");
            return null;
        }
    	// The whole request object is passed, so the transporter can read its type, pairs and
    	// service provider.
    	String xmlResponse = transporter.doTransport(this, request, response);
    	
    	LOG.debug("SimpleSSOLogoutHttpPostRequest use HttpClient to notify logout,xml response: "+xmlResponse);
        // The reply is not parsed into an IResponse; callers always get null.
        return null;
    }

	public IServiceProvider getServiceProvider() {
		return serviceProvider;
	}

}
