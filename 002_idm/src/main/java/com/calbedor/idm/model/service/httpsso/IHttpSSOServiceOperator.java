/*
 * One HTTP SSO service: it handles a servlet request with the given context and returns the
 * response body as XML text.
 */
package com.calbedor.idm.model.service.httpsso;

import com.calbedor.idm.model.IDSContext;

import javax.servlet.http.HttpServletRequest;

/**
 * 一种HTTP SSO服务(按请求参数serviceName选取): 处理请求并返回应答XML.
 */
public interface IHttpSSOServiceOperator {

	String process(HttpServletRequest request, IDSContext idsCtx) throws Exception;
}
