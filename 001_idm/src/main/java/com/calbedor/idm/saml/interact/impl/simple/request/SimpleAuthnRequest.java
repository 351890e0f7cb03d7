/*
 * Starts an authentication round-trip to the SSO identity provider without calling it directly.
 * The constructor captures the caller's URL, query string and POST body, and Base64-encodes the
 * URL and query. doRequest puts these values, together with the IdP URL, the application name and
 * the session id, into request attributes. It then forwards to the service provider's auto-submit
 * page, which takes over the response.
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
 * simple是简单的通信方式实现
 *
 */
public class SimpleAuthnRequest extends RequestBase {

    private static final Logger LOG = Logger.getLogger(SimpleAuthnRequest.class);
    private String relayState;
    private String base64relayState;
    /**
     * The raw query string from the servlet, for example a=1 in the case above; it is null when
     * the URL has none.
     */
    private String queryString;
    private String base64QueryString;
    /**
     * The POST body captured as a string at construction time; doRequest encodes it only when it
     * forwards.
     */
    private String originalPostParameters;

    /**
     * 创建一个新的认证请求
     * @param sp      knows how to talk to the business system
     * @param request servlet request
     */
    public SimpleAuthnRequest(IServiceProvider sp, HttpServletRequest request) {
        requestType = "SimpleAuthnRequest";
        // 原始POST过来的请求字符串
    	originalPostParameters = RequestUtil.getPostParametersAsString(request);
        // 获取到的RelayState，不要随意改！
        relayState = request.getRequestURL().toString();
        // Base64 keeps the URL intact when the auto-submit page carries it as a form value; the
        // same encoded value is stored as a name/value pair and later set as an attribute.
        base64relayState = Base64Util.encode(relayState);
        addNameValue("RelayState", base64relayState);
        serviceProvider = sp;
    	queryString = request.getQueryString();
        // The query is encoded and recorded only when it is non-empty, so base64QueryString stays
        // null for a URL without parameters.
        if (!StringHelper.isEmpty(queryString)) {
            base64QueryString = Base64Util.encode(queryString);
            addNameValue("queryString", base64QueryString);
        }
        // The flag defaults to false when the parameter is absent.
        isDebug = RequestUtil.getParameterAsBool(request, "isDebug", false);
        LOG.debug("original queryString is: " + queryString);
        LOG.debug("original postParameters: "+ originalPostParameters);
        LOG.debug("base64 queryString is: " + base64QueryString);
    }

    /**
     * 验证发出的请求与当前的会话中系统状态是否一致（比如登录要求时应该处于未登录状态）
     *
     * @return true if request is valid
     */
    
    public boolean validate() {
        return true;
    }

    /**
     * 实施实际的请求，并接受接收到的响应信息并封装
     *
     * @param request  servlet request
     * @param response servlet response
     * @return 响应内容
     */
    
    public IResponse doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServiceProviderException {

        LOG.debug("is about to forward to: " + serviceProvider.getAutoSubmitPage());
        // The auto-submit page reads these attribute names, so renaming any of them breaks the
        // hand-off.
        request.setAttribute("request_type", requestType);
        request.setAttribute("postParameters", Base64Util.encode(originalPostParameters));
        request.setAttribute("targetURL", Base64Util.encode(serviceProvider.getIDPUrl()));
        request.setAttribute("coAppName", serviceProvider.getCoAppName());
        // Calling getSession() creates a session if none exists, so a session id is always
        // available to send as coSessionId.
        request.setAttribute("coSessionId", request.getSession().getId());
        request.setAttribute("RelayState", base64relayState);
        
        // Like the query, isDebug is set as an attribute only when there is a value, so the page
        // can test whether the attribute is present.
        if(!StringHelper.isEmpty(base64QueryString)){
            request.setAttribute("queryString", base64QueryString);
        }
        
        if(isDebug){
        	request.setAttribute("isDebug", new Boolean(isDebug).toString());
        }
        // Both servlet and I/O failures of the forward are wrapped in ServiceProviderException,
        // with a message naming the auto-submit path.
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

        // The response has already been written by the forwarded page, so no IResponse is built.
        return null;
    }
    
    public String getQueryString(){
        return queryString;
    }
    
	public IServiceProvider getServiceProvider() {
		return serviceProvider;
	}

}
