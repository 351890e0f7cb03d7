/*
 * Handles the loginByUP service by making sure an SSO session exists for the request and then
 * handing the whole request to the wrapped LoginProcessor. The session id comes from the
 * ssoSessionId parameter or is newly generated, and it is given to the login processor before its
 * process call runs.
 */
package com.calbedor.idm.api.v5.sso;

import org.apache.log4j.Logger;
import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.session.ISSOSession;

public class LoginProxyProcessor implements IAPIProcessor {
	private static final Logger LOG = Logger.getLogger(LoginProxyProcessor.class);
	private IDSContext idsCtx;
	private static final String NAME = "loginByUP";
	
	private LoginProcessor loginProcessor;
	
	public LoginProxyProcessor(IDSContext idsCtx,LoginProcessor loginProcessor){
		this.idsCtx = idsCtx;
		this.loginProcessor = loginProcessor;	
	}
	
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException{
		// Fails with code -2 when no login processor was supplied, before any session id is
		// generated or session created.
		if(this.loginProcessor == null){
			LOG.error("login processor is null can not login same doamain !");
			throw new IdMException(-2,"服务处理单元为空！");
		}

		String ssoSessionId = apiRequest.getParameter("ssoSessionId", null);
		if(StringHelper.isEmpty(ssoSessionId)){
			ssoSessionId = idsCtx.generateSessionId();
		}
		
		// A session is created only when this lookup finds none; the debug line below prints the
		// lookup result, so it shows null for a newly created session.
		ISSOSession ssoSession = idsCtx.getSSOSessionManager().findSSOSession(ssoSessionId);
		if(ssoSession == null){
			idsCtx.getSSOSessionManager().createNew(ssoSessionId, apiRequest.getClientIP());
		}
		if(LOG.isDebugEnabled()){
		    LOG.debug("get new gSessionId["+ ssoSessionId +"] to login, ssoSession created: "+ ssoSession);	
        }
		
		// The id is set before process is called so the delegate gets it for this request.
		this.loginProcessor.setSSOID(ssoSessionId,true);
		this.loginProcessor.process(apiRequest, apiResponse);  
	}
    
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
