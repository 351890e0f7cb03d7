/*
 * Handles a login notice from the SSO server. doRequest reads the user name parameter and builds
 * an IDSUser from it. When the service provider is set to use an actor and is a
 * SimpleServiceProvider, it also performs the local login. It returns a response that carries the
 * user, or null when no name was sent.
 */
package com.calbedor.idm.saml.interact.impl.simple.request;

import com.calbedor.idm.exception.ServiceProviderException;
import com.calbedor.idm.saml.common.IDSUser;
import com.calbedor.idm.saml.interact.IResponse;
import com.calbedor.idm.saml.interact.RequestBase;
import com.calbedor.idm.saml.interact.impl.simple.response.SimpleNotifyLoginResponse;
import com.calbedor.idm.saml.sp.core.IServiceProvider;
import com.calbedor.idm.saml.sp.core.SimpleServiceProvider;
import com.calbedor.idm.saml.common.SSOConst;
import com.calbedor.idm.util.RequestUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 处理单点登录服务器发来的登录通知
 */
public class SimpleNotifyLoginRequest extends RequestBase {

    private static final Logger LOG = Logger.getLogger(SimpleNotifyLoginRequest.class);

    /**
     * 
     * @param sp      knows how to talk to the business system
     * @param request servlet request
     */
    public SimpleNotifyLoginRequest(IServiceProvider sp, HttpServletRequest request) {
        requestType = "SimpleNotifyLoginRequest";
        serviceProvider = sp;
    }

    /**
     *
     * @return true if request is valid
     */
    public boolean validate() {
        return true;
    }

    /**
     *
     * @param request  servlet request
     * @param response servlet response
     * @return 响应内容
     */
    public IResponse doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServiceProviderException {
        // 获取请求中的用户名
        String loginUserName = RequestUtil.getParameterAndTrim(request, SSOConst.USERPROPS_USERNAME);
        // getParameterAndTrim removes surrounding whitespace before the value is logged and used.
        LOG.debug("loginUserName from request is: " + loginUserName);
        
        // Only a null name stops the login; any non-null value the helper returns is taken as the
        // user name.
        if(loginUserName!=null){
        	IDSUser idsUser = new IDSUser();
            // Only the user name is set; no other user properties are filled from the request.
            idsUser.setUserName(loginUserName);
            // The local login runs only when useActor is on and the provider is a
            // SimpleServiceProvider; other provider types skip it but still get a response.
            if(serviceProvider.useActor()){
            	LOG.info("use actor to do localLogin");
            	if(serviceProvider instanceof SimpleServiceProvider){
            		((SimpleServiceProvider)serviceProvider).doLocalLogin(request,response,idsUser);
            	}
            }
            // The response is returned whether or not the local login ran.
            return new SimpleNotifyLoginResponse(idsUser);
        }
        // A null return signals that the request carried no user name.
        return null;
    }
    
	public IServiceProvider getServiceProvider() {
		return serviceProvider;
	}

}
