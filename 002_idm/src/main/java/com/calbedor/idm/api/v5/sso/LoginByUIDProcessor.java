/*
 * Logs in a user identified by a third-party auth site uid. It maps the uid to a bound internal
 * account and replays an ordinary login for that account. process resolves the site, builds the
 * binding key, finds the mapped "ids_internal" user and decrypts its stored reversible password.
 * It then creates a fresh SSO session and hands a synthetic "ids" login request to the injected
 * LoginProcessor, which writes apiResponse. Only after that succeeds is the caller's co-session
 * linked to the new SSO session.
 */
package com.calbedor.idm.api.v5.sso;

import org.apache.log4j.Logger;
import com.calbedor.idm.api.v5.APIRequest;
import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.OpenAuthSite;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserMapping;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.security.encrypt.ReversibleEncryptUtil;

public class LoginByUIDProcessor implements IAPIProcessor {

	private static final Logger logger = Logger.getLogger(LoginByUIDProcessor.class);
	private IDSContext idsCtx;
	private static final String NAME="loginByUID";

	private LoginProcessor loginProcessor;
	
	public LoginByUIDProcessor(IDSContext idsCtx, LoginProcessor loginProcessor) {
		this.idsCtx = idsCtx;
		this.loginProcessor = loginProcessor;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		// A missing uid defaults to an empty string and still reaches the binding lookup as
		// "siteName-".
		String uid = apiRequest.getParameter("uid", "");
		String authSiteName = apiRequest.getParameter("authSite", "");
		apiRequest.getParameter("accessToken", "");
		apiRequest.getParameter("accessSecret", "");
		String coSessionId = apiRequest.getCoSessionID();
		String coAppName = apiRequest.getCoAppName(); //co调用app名
		OpenAuthSite auth = idsCtx.getServiceContext().getOAuthSiteService().get(authSiteName);
		if(auth==null){//第三方站点[%1]不存在
			 throw new IdMException(-14,"第三方站点["+authSiteName+"]不存在");
		}
		// The stored site name, not the request value, forms the key: site "siteA" with uid "42"
		// gives "siteA-42".
		authSiteName = auth.getName();
		String bindUserName = authSiteName + "-" + uid;
		UserMapping userMapping = idsCtx.getServiceContext().getOAuthSiteService().getIdsUserMappings(bindUserName);
		
		if(userMapping==null){
			logger.warn("the uid[" + uid + "] has not bind user, so can not login !");
			throw new IdMException(15,"账号["+uid+"]未做过绑定无法登陆！");
		}
		String userNameInIds = userMapping.getProxyLoginUserNameValue();
		// The mapped name is resolved only in the "ids_internal" user source; its reversible
		// password is decrypted to feed the replayed login.
		User bindedUser =  idsCtx.getServiceContext().getUserService().findByName(userNameInIds, "ids_internal");
		String reversiblePasswd = bindedUser.getReversiblePasswd();
		String originalPasswd = ReversibleEncryptUtil.decrypt(reversiblePasswd);

		//每次认证登录都用新的认证id
		String ssoSessionId = idsCtx.generateSessionId();
		
		//根据新session-id创建 认证session
		ISSOSession ssoSession = idsCtx.getSSOSessionManager().createNew(ssoSessionId, apiRequest.getClientIP());
		// A new SSO session is created on every call, so repeated calls never reuse an earlier
		// authentication session.
		if (logger.isDebugEnabled())
			logger.debug("get new gSessionId[" + ssoSessionId + "] to login, ssoSession created: " + ssoSession);
		
		//下面模拟登录动作
		APIRequest loginRequest = new APIRequest(apiRequest.getAPIRequestContext());
		loginRequest.setAppName("ids");
		loginRequest.setCoSessionId(coSessionId); // 设置coSessionId
		loginRequest.addParameter("userName", userNameInIds);
		loginRequest.addParameter("password", originalPasswd); 
		loginRequest.setClientIP(apiRequest.getClientIP());
		loginRequest.addParameter( "User-Agent", apiRequest.getParameter("User-Agent", "") );
		loginRequest.addParameter("allHeader", apiRequest.getParameter("allHeader", ""));
		loginRequest.addParameter("isReturnAppInfo", "true"); //返回应用信息部分
		if (logger.isDebugEnabled())
			logger.debug("new loginRequest [" + loginRequest + "]");
		
		//设置gSessionId
		loginProcessor.setSSOID(ssoSessionId, true);
		// If the login throws, the exception propagates and the coLogin link below is never made.
		loginProcessor.process(loginRequest, apiResponse);
		
		//将coSessionId与ssoSessionId关联 
		idsCtx.getSSOSessionManager().coLogin( coAppName,coSessionId, ssoSessionId );
		
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
