/*
 * Maps an app's session to its SSO session by looking it up with the app name and the app session
 * ID, then reports both IDs. A missing session throws IdMException with code 10, and success sets
 * code 1 rather than 0.
 */
package com.calbedor.idm.api.v5.sso;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.session.ISSOSession;

import org.apache.log4j.Logger;

/**
 * <p>Title: FindSSOIDProcessor</p>
 * <p>Description: 用于根据<协作应用名称 : 协作应用会话ID>获取sso session</p>
 */
public class FindSSOIDProcessor implements IAPIProcessor {

	/**
	 * Service name returned by getServiceName.
	 */
	private static final String NAME="findSSOID";
	/**
	 * IDS上下文
	 */
	private IDSContext idsCtx;
	private static final Logger LOG =  Logger.getLogger(FindSSOIDProcessor.class);
	
	/**
	 * <p>Title: 构造方法 </p> 
	 * <p>Description: 创建FindSSOIDProcessor </p> 
	 * @param idsCtx IDS上下文
	 */
	public FindSSOIDProcessor(IDSContext idsCtx){
		this.idsCtx=idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest,IAPIResponse apiResponse)throws IdMException{
		String coAppName=apiRequest.getCoAppName();
		String coSessionId=apiRequest.getCoSessionID(); 
		if(LOG.isDebugEnabled()){
			LOG.debug("get coAppName,coSessionId = ("+coAppName+", "+coSessionId+") from apiRequest ("+apiRequest+")");
		}
		//根据协作应用名称和协作应用会话ID查找SSO会话
		ISSOSession gSession = idsCtx.getSSOSessionManager().findSSOSession(coAppName, coSessionId);
		if(gSession==null){
			LOG.info("(app, sessId="+coAppName+", "+coSessionId+"), gSess=null!");
			// The error text starts with the app session ID, so the caller can tell which session
			// failed.
			String msg = coSessionId + "," + "对应的全局会话不存在！";			
			throw new IdMException(10, msg);			
		}

		apiResponse.setCode(1);
		// The data keys hold the app session ID followed by the global ID, while the description
		// carries getId; both session accessors reach the caller.
		apiResponse.setDataKeys(new String[]{coSessionId,gSession.getGlobalId()});
		apiResponse.setDescription("coSessionId="+coSessionId+",ssoSessionId="+gSession.getId());
	}

	@Override
	public String getServiceName() throws IdMException{
		return NAME;
	}

}
