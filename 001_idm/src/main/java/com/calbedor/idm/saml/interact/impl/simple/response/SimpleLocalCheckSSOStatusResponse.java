/*
 * Wraps the IDSUser found by a login-status check on the service provider as a response object. No
 * response code or body is set, and validate accepts every request.
 */
package com.calbedor.idm.saml.interact.impl.simple.response;

import com.calbedor.idm.saml.common.IDSUser;
import com.calbedor.idm.saml.interact.ResponseBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 在服务提供者本地检测是否有登录状态的rsponse
 * 
 * 
 */
public class SimpleLocalCheckSSOStatusResponse extends ResponseBase {

    private static final Logger LOG = Logger.getLogger(SimpleLocalCheckSSOStatusResponse.class);

    private IDSUser idsUser;

    public SimpleLocalCheckSSOStatusResponse(IDSUser idsUser) {
        this.idsUser = idsUser;
        if (LOG.isDebugEnabled()) {
            LOG.debug("idsUser:" + idsUser);
        }
    }

    public IDSUser getIDSUser() {
        return this.idsUser;
    }

    /**
     * Always returns true without reading the request or response, so a null idsUser also passes.
     */
    public boolean validate(HttpServletRequest request, HttpServletResponse response) {

        return true;
    }

}
