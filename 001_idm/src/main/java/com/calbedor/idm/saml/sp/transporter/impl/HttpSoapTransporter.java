/*
 * Transporter registered under the "httpSoap" name. Its doTransport sends nothing and returns
 * null, and getName returns HTTPSOAP_TRANSPORTER.
 */
package com.calbedor.idm.saml.sp.transporter.impl;

import com.calbedor.idm.exception.ServiceProviderException;
import com.calbedor.idm.saml.interact.IRequest;
import com.calbedor.idm.saml.sp.transporter.TransporterBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SAML Http SOAP方式的transport, 未实现, doTransport总是返回null。
 * <P>
 * 
 * 
 */
public class HttpSoapTransporter extends TransporterBase {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calbedor.idm.saml.sp.transporter.ITransporter#doTransport(com.calbedor.idm.
	 * saml. interact.IRequest, javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	public String doTransport(IRequest tokenRequest,
			HttpServletRequest request, HttpServletResponse response)
			throws ServiceProviderException {
		// No request is sent: every argument is ignored, and callers receive null for every input.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calbedor.idm.saml.sp.transporter.ITransporter#getName()
	 */
	public String getName() {
		return HTTPSOAP_TRANSPORTER;
	}
}
