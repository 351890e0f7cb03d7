/*
 * Re-submits the current request to the same local URI through the auto-submit page, after the
 * com.calbedor.idm.gSessionId parameter has been removed from both the GET and the POST
 * parameters. The cleaned target URL is Base64-encoded. The cleaned POST parameters are set as
 * they are. The response is handed to the forwarded page.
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
 * 去掉请求参数中的com.trs.idm.gSessionId后，经自动提交页面重新提交到本地
 */
public class SimpleLocalRedirectRemoveSSOIdRequest extends RequestBase {

    private static final Logger LOG = Logger.getLogger(SimpleLocalRedirectRemoveSSOIdRequest.class);

    /**
     * 
     * @param sp      knows how to talk to the business system
     * @param request servlet request
     */
    public SimpleLocalRedirectRemoveSSOIdRequest(IServiceProvider sp, HttpServletRequest request) {
        // This string is what the auto-submit page receives as request_type.
        requestType = "SimpleLocalRedirectRemoveSSOIdRequest.java";
        serviceProvider = sp;
        LOG.info("create SimpleLocalRedirectRemoveSSOIdRequest");
    }

    /**
     * 
     * @param request  servlet request
     * @param response servlet response
     * @return 转发到自动提交页面后返回null
     */
    public IResponse doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServiceProviderException {
    	
    	LOG.info("is about to forward to: " + serviceProvider.getAutoSubmitPage()+" for check sso Status");
        request.setAttribute("request_type", requestType);
        // getRequestURI gives only the path, for example /app/page.jsp, so the target stays on
        // this server.
        String fullPath = request.getRequestURI();
        String getQueryString = RequestUtil.getGetParametersAsString(request);
        // The '?' and the query are appended only when the filtered query is non-empty; if the
        // gSessionId parameter was the only one, fullPath stays /app/page.jsp with no trailing
        // '?'.
        if (!StringHelper.isEmpty(getQueryString)) {
        	getQueryString = StringHelper.excludeParamInQueryString(getQueryString,"com.calbedor.idm.gSessionId");
        	if(!StringHelper.isEmpty(getQueryString)){
        		fullPath = new StringBuilder(String.valueOf(fullPath)).append('?').append(getQueryString).toString();
        	}
        }
        // Only the target URL is Base64-encoded here.
        request.setAttribute("targetURL", Base64Util.encode(fullPath));
        String postQueryString = RequestUtil.getPostParametersAsString(request);
        // POST parameters go through the same filtering; if nothing remains, the postParameters
        // attribute is not set at all.
        if (!StringHelper.isEmpty(postQueryString)) {
        	postQueryString = StringHelper.excludeParamInQueryString(postQueryString, "com.calbedor.idm.gSessionId");
        	if (!StringHelper.isEmpty(postQueryString)) {
        		// Unlike targetURL, the filtered POST string is stored without Base64 encoding.
        		request.setAttribute("postParameters", postQueryString);
        	}
        }
        
        // A failed forward is turned into ServiceProviderException for both servlet and I/O
        // errors.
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

        // The forwarded page has produced the response, so the caller gets null.
        return null;
    }
    
	public IServiceProvider getServiceProvider() {
		return serviceProvider;
	}

}
