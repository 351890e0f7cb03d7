/*
 * Builds an HTTP SSO error response as XML by passing the code, description and service type to
 * the v5 processor helper.
 */
package com.calbedor.idm.model.service.httpsso;

import com.calbedor.idm.api.v5.ProcessorHelper;

/**
 * HTTP SSO服务的应答XML, 与v5的HTTP SSO接口同一格式.
 */
public class HttpSSOServiceOperatorResponseHelper {

	public static String getErrorResponseXML(int code, String desc, String serviceType) {
		return ProcessorHelper.getErrorResponseAsXMLForHttpSSO(code, desc, serviceType);
	}
}
