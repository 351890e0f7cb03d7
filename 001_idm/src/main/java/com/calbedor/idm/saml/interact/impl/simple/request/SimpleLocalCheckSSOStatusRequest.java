/*
 * Decides whether a user is already logged in by looking in the local HttpSession only, with no
 * call to the SSO server. The user object is read from the ids.login.flag session attribute, the
 * key that SimpleNotifyLogoutRequest removes. A null result means the user is not logged in.
 */
package com.calbedor.idm.saml.interact.impl.simple.request;

import com.calbedor.idm.exception.ServiceProviderException;
import com.calbedor.idm.saml.common.IDSUser;
import com.calbedor.idm.saml.interact.IResponse;
import com.calbedor.idm.saml.interact.RequestBase;
import com.calbedor.idm.saml.interact.impl.simple.response.SimpleLocalCheckSSOStatusResponse;
import com.calbedor.idm.saml.sp.core.IServiceProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 直接本地检测SSO登陆信息(HttpSession)，不重定向到SSO服务器
 */
public class SimpleLocalCheckSSOStatusRequest extends RequestBase {

    private static final Logger LOG = Logger.getLogger(SimpleLocalCheckSSOStatusRequest.class);

    /**
     * 创建一个本地检测SSO登陆信息的请求
     * @param sp      knows how to talk to the business system
     * @param request servlet request
     */
    public SimpleLocalCheckSSOStatusRequest(IServiceProvider sp, HttpServletRequest request) {
        requestType = "SimpleLocalCheckSSOStatusRequest";
        serviceProvider = sp;
        LOG.info("create SimpleLocalCheckSSOStatusRequest");
    }

    /**
     * 实施实际的请求，实际上是本地检查一下HttpSession中有没有IDSUser对象
     *
     * @param request  servlet request
     * @param response servlet response
     * @return 如果用户以经有登陆SSO返回IResponse,如果用户没有登陆SSO返回null
     */
    public IResponse doRequest(HttpServletRequest request, HttpServletResponse response) throws ServiceProviderException {
    	
    	// getSession() creates a session when none exists, so a first visit gets a fresh session
    	// and finds no user.
    	IDSUser idsUser = (IDSUser)request.getSession().getAttribute("ids.login.flag");
    	LOG.debug("IDSUser in HttpSession["+ request.getSession().getId()+"] is: " + idsUser);
    	// A missing user is reported as a null return rather than an exception, so callers must
    	// check for null.
    	if(null == idsUser){
    		LOG.info("can not find IDSUser in HttpSession["+ request.getSession().getId() +"], "+
    				"SimpleLocalCheckSSOStatusRequest doRequest return null");
    		return null;
    	}
    	// The found user is wrapped so that callers can reach it through IResponse.getIDSUser.
    	return new SimpleLocalCheckSSOStatusResponse(idsUser);
    }
    
	public IServiceProvider getServiceProvider() {
		return serviceProvider;
	}

}
