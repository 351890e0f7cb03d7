/*
 * Turns the XML text returned by the IdP into an IResponse object.
 */
package com.calbedor.idm.saml.protocol.resolver.response;

import com.calbedor.idm.saml.interact.IResponse;

/**
 * 把IDP返回的XML解析为IResponse
 */
public interface IResponseResolver {

	IResponse resolve(String responseXML);
}
