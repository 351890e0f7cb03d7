/*
 * IdP handler: process() handles one kind of SSO API request from the servlet request and
 * response, and may throw IdMException or IOException. getTokenGenerator() supplies the token
 * generator.
 */
package com.calbedor.idm.saml.idp.core;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.saml.generator.ITokenGenerator;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 身份提供者(IdP): 处理一种SSO API请求(request_type), 并为其生成令牌.
 */
public interface IIdentityProvider {

	ITokenGenerator getTokenGenerator();

	void process(HttpServletRequest request, HttpServletResponse response) throws IdMException, IOException;
}
