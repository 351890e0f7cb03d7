/*
 * Wraps the IDSUser that a login notification produces as a response object. No response code or
 * body is set, and validate accepts every request without checking it.
 */
package com.calbedor.idm.saml.interact.impl.simple.response;

import com.calbedor.idm.saml.common.IDSUser;
import com.calbedor.idm.saml.interact.ResponseBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 应用中默认登录页面登录成功之后的respnse
 * 
 * 
 */
public class SimpleNotifyLoginResponse extends ResponseBase {

    private static final Logger LOG = Logger.getLogger(SimpleNotifyLoginResponse.class);

    private IDSUser idsUser;

    public SimpleNotifyLoginResponse(IDSUser idsUser) {
        this.idsUser = idsUser;
        if (LOG.isDebugEnabled()) {
            LOG.debug("idsUser:" + idsUser);
        }
    }

    public IDSUser getIDSUser() {
        return this.idsUser;
    }

    /**
     * Always returns true and never reads its arguments, so a null idsUser also passes validation.
     */
    public boolean validate(HttpServletRequest request, HttpServletResponse response) {

        return true;
    }

}
