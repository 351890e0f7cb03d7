/*
 * Resolves an encrypted token remotely. The token is kept as the request body, this request is
 * sent through the transporter registered as "httpClient", and the returned XML text is handed to
 * the client protocol manager's response resolver. validate reports false for an empty token, but
 * doRequest does not call it, so callers must check it first.
 */
package com.calbedor.idm.saml.interact.impl.simple.request;

import com.calbedor.idm.exception.ServiceProviderException;
import com.calbedor.idm.saml.interact.IResponse;
import com.calbedor.idm.saml.interact.RequestBase;
import com.calbedor.idm.saml.sp.core.IServiceProvider;
import com.calbedor.idm.saml.sp.transporter.ITransporter;
import com.calbedor.idm.util.StringHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 类功能描述：
 * httpClient远程解析刚创建的token字符串。
 */

public class SimpleTokenRemoteResolveRequest  extends RequestBase{

	private static final Logger LOG = Logger
			.getLogger(SimpleTokenRemoteResolveRequest.class);
	private String encryed_token;

	public SimpleTokenRemoteResolveRequest(IServiceProvider sp,
			String encry_token) {
		super();
		// The type name is the same one used by the local variant.
		this.requestType = "SimpleTokenResolveRequest";
		this.requestBody = encry_token;
		this.encryed_token = encry_token;
		this.serviceProvider = sp;
	}

	@Override
	public boolean validate(){
		if(StringHelper.isEmpty(this.encryed_token)){
			return false;
		}else{
			return true;
		}
	}

	@Override
	public IResponse doRequest(HttpServletRequest request,HttpServletResponse response) throws ServiceProviderException {
		ITransporter transporter = this.serviceProvider.getTransporterManager().getTransporter("httpClient");
		// Without an "httpClient" transporter the method logs the problem and returns null instead
		// of throwing, so callers must handle a null response.
		if (transporter == null) {
			LOG.error("can not find Transporter by name: httpClient");
			return null;
		}
		// The transporter receives this request object, whose request body is the encrypted token
		// set in the constructor.
		String xmlResponse = transporter.doTransport(this,request,response);
		
		// The resolver's result is returned as is.
		IResponse toeknResponse = this.serviceProvider.getClientProtocolManager().getResponseResolver().resolve(xmlResponse);
		

		return toeknResponse;
	}

	public IServiceProvider getServiceProvider() {
		return this.serviceProvider;
	}

}
