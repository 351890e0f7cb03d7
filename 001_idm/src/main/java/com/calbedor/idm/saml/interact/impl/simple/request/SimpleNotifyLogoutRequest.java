/*
 * Handles a logout notice from the SSO server. doRequest first drops the IDSUser stored under
 * ids.login.flag, the key SimpleLocalCheckSSOStatusRequest reads. It then runs the local logout
 * when the provider uses an actor and is a SimpleServiceProvider.
 */
package com.calbedor.idm.saml.interact.impl.simple.request;

import com.calbedor.idm.exception.ServiceProviderException;
import com.calbedor.idm.saml.interact.IResponse;
import com.calbedor.idm.saml.interact.RequestBase;
import com.calbedor.idm.saml.sp.core.IServiceProvider;
import com.calbedor.idm.saml.sp.core.SimpleServiceProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * 处理单点登录服务器发来的退出通知
 */
public class SimpleNotifyLogoutRequest extends RequestBase {

    private static final Logger LOG = Logger.getLogger(SimpleNotifyLogoutRequest.class);

    /**
     * 
     * @param sp      knows how to talk to the business system
     * @param request servlet request
     */
    public SimpleNotifyLogoutRequest(IServiceProvider sp, HttpServletRequest request) {
        requestType = "SimpleNotifyLogoutRequest";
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
     * @return 总是返回null
     */
    public IResponse doRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServiceProviderException {
    	// getSession() creates a session if none exists, so the removal that follows always has a
    	// session to act on.
    	HttpSession session = request.getSession();
    	LOG.info("remove IDSUser from HttpSession: "+session.getId());
    	// Removing the key is enough for SimpleLocalCheckSSOStatusRequest to treat the user as
    	// logged out, even if the actor step is skipped.
    	session.removeAttribute("ids.login.flag");
    	// As with login, the local logout runs only for a SimpleServiceProvider with useActor on.
    	if(serviceProvider.useActor()){
    		LOG.info("use actor to doLocalLogout");
        	if(serviceProvider instanceof SimpleServiceProvider){
        		((SimpleServiceProvider)serviceProvider).doLocalLogout(request,response);
        	}
        }
        // No response is built; the caller gets null in every case.
        return null;
    }
    
	public IServiceProvider getServiceProvider() {
		return serviceProvider;
	}

}
