/*
 * Abstract base that declares both ITransporter methods again as abstract, without adding any
 * state or behaviour. The three transporters extend it.
 */
package com.calbedor.idm.saml.sp.transporter;

import com.calbedor.idm.exception.ServiceProviderException;
import com.calbedor.idm.saml.interact.IRequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * ITransporter的抽象基类。
 * 
 */
public abstract class TransporterBase implements ITransporter {

	public abstract String doTransport(IRequest tokenRequest,
			HttpServletRequest request, HttpServletResponse response)
			throws ServiceProviderException;

	public abstract String getName();

}
