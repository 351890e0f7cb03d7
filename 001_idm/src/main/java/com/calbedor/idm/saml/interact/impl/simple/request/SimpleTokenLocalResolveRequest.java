/*
 * Wraps an encrypted token string and resolves it in-process by building a
 * SimpleTokenResolveResponse from it directly, with no transporter involved. The token is also
 * stored as the request body. validate reports false for an empty token, but doRequest does not
 * call validate itself.
 */
package com.calbedor.idm.saml.interact.impl.simple.request;

import com.calbedor.idm.exception.ServiceProviderException;
import com.calbedor.idm.saml.interact.IResponse;
import com.calbedor.idm.saml.interact.RequestBase;
import com.calbedor.idm.saml.interact.impl.simple.response.SimpleTokenResolveResponse;
import com.calbedor.idm.saml.sp.core.IServiceProvider;
import com.calbedor.idm.util.StringHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 类功能描述：
 * 本地解析刚创建的token字符串。
 */

public class SimpleTokenLocalResolveRequest  extends RequestBase{

	private String encryed_token;

	public SimpleTokenLocalResolveRequest(IServiceProvider sp,
			String encry_token) {
		super();
		// The type name is the same one used by SimpleTokenRemoteResolveRequest, so it does not
		// tell the local and remote variants apart.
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
		// 本地解析
		IResponse toeknResponse = new SimpleTokenResolveResponse(this.encryed_token);
		return toeknResponse;
	}

	public IServiceProvider getServiceProvider() {
		return this.serviceProvider;
	}

}
