/*
 * Sends the browser, through the auto-submit page, to the SSO identity provider so it can check
 * whether the user is logged in there. The constructor captures the request URL and the GET and
 * POST parameters, and Base64-encodes each one that is non-empty. doRequest places them in request
 * attributes with the IdP URL, the application name and the session id, then forwards.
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
 * 经自动提交页面重定向到SSO服务器检查SSO登录状态
 */
public class SimpleRedirectCheckSSOStatusRequest extends RequestBase {

    /**
     * Hides the inherited serviceProvider field; the constructor assigns this one, and doRequest
     * and getServiceProvider read it.
     */
    private IServiceProvider serviceProvider;
    /**
     * The request URL without parameters; the parameters travel separately in queryString and
     * postParameters.
     */
    private String relayState;
    private String base64relayState;
    private String queryString;
    private String base64QueryString;
    private String postParameters;
    private String base64PostParameters;
    private static final Logger LOG = Logger.getLogger(SimpleRedirectCheckSSOStatusRequest.class);

    /**
     * create a new request for checking sso status.
     *
     * @param sp      knows how to talk to the business system
     * @param request servlet request
     */
    public SimpleRedirectCheckSSOStatusRequest(IServiceProvider sp, HttpServletRequest request) {
        requestType = "SimpleRedirectCheckSSOStatusRequest";
        relayState = request.getRequestURL().toString();
        base64relayState = Base64Util.encode(relayState);
        // Unlike SimpleAuthnRequest, the GET part is built by RequestUtil rather than taken from
        // the servlet's raw query string.
        queryString = RequestUtil.getGetParametersAsString(request);
        // The encoded copies stay null when their source is empty, and doRequest then omits the
        // matching attributes.
        if(!StringHelper.isEmpty(queryString)){
            base64QueryString = Base64Util.encode(queryString);
        }
        // The POST body is captured in the constructor, so later changes to the request do not
        // affect what is forwarded.
        postParameters = RequestUtil.getPostParametersAsString(request);
        if(!StringHelper.isEmpty(postParameters)){
        	base64PostParameters = Base64Util.encode(postParameters);
        }
        serviceProvider = sp;
        LOG.info("create SimpleRedirectCheckSSOStatusRequest. "
        		+ "relayState: "+relayState+"; queryString: "+queryString+"; postParamters: "+postParameters);
    }

    /**
     *
     * @param request  servlet request
     * @param response servlet response
     * @return 响应内容
     */
    public IResponse doRequest(HttpServletRequest request, HttpServletResponse response) throws ServiceProviderException {
    	LOG.info("is about to forward to: " + serviceProvider.getAutoSubmitPage()+" for check sso Status");
        request.setAttribute("request_type", requestType);
        // The auto-submit page is given the encoded IdP URL as its target, not the local URL.
        request.setAttribute("targetURL", Base64Util.encode(serviceProvider.getIDPUrl()));
        request.setAttribute("coAppName", serviceProvider.getCoAppName());
        // getSession() creates a session if needed, so coSessionId always carries an id.
        request.setAttribute("coSessionId", request.getSession().getId());
        // The encoded local URL is sent as RelayState.
        request.setAttribute("RelayState", base64relayState);
        // Optional attributes are set only when present; the page must handle their absence.
        if(!StringHelper.isEmpty(base64QueryString)){
            request.setAttribute("queryString", base64QueryString);
        }
        if(!StringHelper.isEmpty(base64PostParameters)){
            request.setAttribute("postParameters", base64PostParameters);
        }
        
        // Forward failures of both kinds become ServiceProviderException with the auto-submit path
        // in the message.
        try {
            request.getRequestDispatcher(serviceProvider.getAutoSubmitPage()).forward(request,
                response);
        } catch (ServletException e) {
            LOG.error("error while redicect to " + "autoSubmit page", e);
            throw new ServiceProviderException("重定向到" +
            		serviceProvider.getAutoSubmitPage() + "时发生异常，请确认路径是否正确!", e);
        } catch (IOException e) {
            LOG.error("error while redicect to " + "autoSubmit page", e);
            throw new ServiceProviderException("重定向到" +
                    serviceProvider.getAutoSubmitPage() + "时发生异常，请确认路径是否正确!", e);
        }

        // The response comes from the forwarded page, so null is returned.
        return null;
    }
    
	public IServiceProvider getServiceProvider() {
		return serviceProvider;
	}

}
