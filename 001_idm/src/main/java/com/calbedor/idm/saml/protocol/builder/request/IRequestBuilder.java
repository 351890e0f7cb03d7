/*
 * Contract for turning an incoming HttpServletRequest into the IRequest that describes its
 * single-sign-on interaction.
 */
package com.calbedor.idm.saml.protocol.builder.request;

import com.calbedor.idm.saml.interact.IRequest;

import javax.servlet.http.HttpServletRequest;

public interface IRequestBuilder {

    /**
     * 通过HttpServletRequest构建IRequest对象
     * 
     * @param request
     * @return
     */
    IRequest build(HttpServletRequest request);

}
