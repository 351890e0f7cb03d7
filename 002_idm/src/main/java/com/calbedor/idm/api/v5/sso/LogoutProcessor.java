/*
 * Serves the logout request by finding the caller's global SSO session, recording a logout event,
 * ending the session through the session manager, and optionally returning the simple P3P
 * applications the user can access. The response code is 0 when that application list is returned
 * and 1 otherwise. If no session is found, the call ends with an IdMException coded 404.
 */
package com.calbedor.idm.api.v5.sso;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LogoutProcessor implements IAPIProcessor {
	private IDSContext idsCtx;
	private static final Logger LOG = Logger.getLogger(LogoutProcessor.class);
	private static final String NAME = "logout";

	public LogoutProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public void process(IAPIRequest apiRequest,IAPIResponse apiResponse) throws IdMException {
		//接收参数
		String coAppName = apiRequest.getCoAppName();//协作应用名
		
		String coSessionId = apiRequest.getCoSessionID();//应用session的唯一ID
		
		String ssoSessionId = apiRequest.getParameter("ssoSessionId",null);
		
		//打印流水日志
		if(LOG.isDebugEnabled()){
		    LOG.debug("get standard request params :coAppName："+coAppName+",coSessionId："+coSessionId+",ssoSessionId:"+ssoSessionId);
        }
	    //获得SSOSession会话
		ISSOSession gSession = null;
		// An explicit ssoSessionId is tried first. If it is empty or unknown, the session is
		// looked up by the pair of app name and app session id.
		if(!StringHelper.isEmpty(ssoSessionId)){
			gSession = idsCtx.getSSOSessionManager().findSSOSession(ssoSessionId);
		}
		if(gSession == null)
			gSession = idsCtx.getSSOSessionManager().findSSOSession(coAppName, coSessionId);
		//打印流水日志
		if(LOG.isDebugEnabled()){
		    LOG.debug("(app, sessId)=(" + coAppName + ", " + coSessionId + ")" +", gSession=" + gSession);
        }
		//如果ssoSession为空,提示系统找不到ssoSession
		if(gSession==null){
			LOG.info("not find ssoSession!ssoSessionId="+ssoSessionId);
			throw new IdMException(404,"未找到全局的ssoSession!ssoSessionId="+ssoSessionId);
		}

		// Written before the logout call, with the user name, client IP and global id taken from
		// the session found above.
		idsCtx.getLogManager().logLoginEvent("用户发出注销请求", gSession.getLoginUserName(),gSession.getClientIP(),
				gSession.getGlobalId(),
				0,coAppName,coSessionId, null);
		//注销SSOSession所有对外代理session
		idsCtx.getSSOSessionManager().logout(gSession.getGlobalId(),coAppName,coSessionId);

		// Defaults to false, so without this parameter only response code 1 is set and no
		// properties are returned.
		boolean isReturnAppInfo = apiRequest.getParameterAsBoolean("isReturnAppInfo",false);
		if(isReturnAppInfo){
			// The user is looked up by the session's login name and source, and the access list is
			// then limited to the simple P3P application type.
			User user=this.idsCtx.getServiceContext().getUserService().findByName(gSession.getLoginUserName(), gSession.getLoginUserSource());


			List coAppsCanAccess = idsCtx.getAccessCtrl().getUsersAccessedCoApps(user, user.getSourceName(),CoApp.COAPP_TYPE_SIMPLE_P3P);
			Map<String,Object> properties = new HashMap<String,Object>();
			properties.put("AccessCoApps",coAppsCanAccess);
			apiResponse.setCode(0);
			apiResponse.setProperties(properties);
		}else{
			apiResponse.setCode(1);
		}


	}

	public String getServiceName() throws IdMException {
		return NAME;
	}
}
