/*
 * Gives access to the request builder and response resolver for the protocol used by a service
 * provider.
 */
package com.calbedor.idm.saml.protocol;

import com.calbedor.idm.saml.protocol.builder.request.IRequestBuilder;
import com.calbedor.idm.saml.protocol.resolver.response.IResponseResolver;

/**
 * SP所用协议的请求构建器和响应解析器
 */
public interface IClientProtocolManager {

	IRequestBuilder getRequestBuilder();

	IResponseResolver getResponseResolver();
}
