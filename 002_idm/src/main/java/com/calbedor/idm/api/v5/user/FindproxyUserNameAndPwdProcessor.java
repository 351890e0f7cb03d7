/*
 * Returns the default proxy login user name and decrypted password that a user has bound for the
 * calling application. It checks that the application exists, runs the access check for the user
 * against it, and loads the default account mapping by user name and application name. It then
 * writes the two values as data keys with code 1. Failures raise IdMException with code 3, 12 or
 * -1.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.AccountMapping;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * 返回协作应用对应的代理用户名密码.<br> 
 */
public class FindproxyUserNameAndPwdProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	private static final Logger LOG = Logger.getLogger(FindproxyUserNameAndPwdProcessor.class);
	private static final String NAME = "findProxyUserNameAndPwd";

	public FindproxyUserNameAndPwdProcessor(IDSContext idsCtx) {
		super();
		this.idsCtx = idsCtx;
	}
	
	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		String coAppName = apiRequest.getCoAppName();
		String userName = apiRequest.getParameter("userName", "");
		String sourceName = apiRequest.getParameter("sourceName","");
		
		CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(coAppName);
		// An unknown application raises code 3 with the application name as the message.
		if(coApp==null){
			LOG.warn("coApp is null,coAppName:"+coAppName);
			throw new IdMException(3, coAppName);
		}
		
		try {
			// Any IdMException from the access check is rethrown as code 12 carrying the same
			// message.
			idsCtx.getAccessCtrl().accessCheck(userName, sourceName, coAppName,"");
		} catch (IdMException e) {
			LOG.warn(e.getMessage(),e);
			throw new IdMException(12, e.getMessage());
		}
		
		// The calling application's name serves as the proxy application name, so the mapping
		// found is the one for the caller itself.
		AccountMapping acccountMapping = idsCtx.getServiceContext().getUserService().getDefaultAccountMappingByUserNameAndProxyAppName(userName, coAppName);
		if(acccountMapping==null){
			LOG.warn("acccountMapping is null!coAppName:"+coAppName+",userName:"+userName);
			throw new IdMException(-1,"acccountMapping is null!coAppName:"+coAppName+",userName:"+userName);
		}
		String proxyUserNameValue =acccountMapping.getProxyLoginUserNameValue();
		String proxyPwdValue = acccountMapping.getProxyLoginPasswordValueAndDecrypt();
		if(LOG.isDebugEnabled()){
			// Only the user name is logged, not the decrypted password.
			LOG.debug("(proxyUserNameValue="+proxyUserNameValue+")");
		}
		// Fails only when both values are empty; a pair with one empty value is still returned.
		if(StringHelper.isEmpty(proxyUserNameValue)&&StringHelper.isEmpty(proxyPwdValue)){
			LOG.warn("proxy userName and pwd is not exsit！!coAppName:"+coAppName+",userName:"+userName);
			throw new IdMException(-1,"proxy userName and pwd is not exsit！");
		}
		// Index 0 holds the user name and index 1 the password; callers read the data keys in this
		// order.
		String[] respBodyStrs  = new String[]{proxyUserNameValue,proxyPwdValue} ;
		
				
		apiResponse.setCode(1);
        apiResponse.setDataKeys(respBodyStrs);	
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

}
