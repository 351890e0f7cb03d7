/*
 * Looks up the single sign-on session behind a calling application's co-session and returns data
 * about the user logged in there. process finds the SSO session by app name and co-session id,
 * records the session flag on it, and rejects sessions that are missing, not yet logged in, or
 * logged in as "admin". It then takes the app-side user name from the co-session; for logins from
 * an external source with no such name, getADUserCoUserName falls back to a stored user mapping.
 * The user service builds the response body, which is returned with code 1.
 */
package com.calbedor.idm.api.v5.sso;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoSession;
import com.calbedor.idm.data.bo.UserMapping;
import com.calbedor.idm.data.bo.UserSource;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.model.usersource.UserCreator;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

public class FindUserInfoBySSOProcessor implements IAPIProcessor {

	private IDSContext idsCtx;

	private static final Logger LOG = Logger.getLogger(FindUserInfoBySSOProcessor.class);

	private static final String NAME="findUserInfoBySSOV5";

	public FindUserInfoBySSOProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse) throws IdMException {
		String coAppName = apiRequest.getCoAppName(); //co调用app名
		String coSessionId = apiRequest.getCoSessionID(); //co调用session名
		
		// sessFlg is optional: it is null when absent and is passed on unchanged to
		// setCoSessionCookieName.
		String sessFlg = apiRequest.getParameter("sessFlg", null);
		
		//根据 SESSION-ID 获取认证会话
		ISSOSession ssoSession = idsCtx.getSSOSessionManager().findSSOSession(coAppName, coSessionId);
		
		if (ssoSession == null)
		{
			//如果未找到会话, sessId无效, 提示错误.
			if (LOG.isDebugEnabled())
				LOG.debug("(app, sessId=" + coAppName + ", " + coSessionId + "), gSess=null!");
			// Error 10 means no SSO session exists for this app and co-session id; the id is
			// carried in the exception.
			throw new IdMException(10, coSessionId);
		}
		
		//记录该coSession的cookie名
		ssoSession.setCoSessionCookieName(coAppName, coSessionId, sessFlg);
		
		String loginUserName = ssoSession.getLoginUserName();
		if (LOG.isDebugEnabled())
			LOG.debug("(app, sessId=" + coAppName + ", " + coSessionId + "), "
					+ "gSess=" + ssoSession + ". sessFlg=" + sessFlg);

		if (loginUserName == null)
		{
			//如果认证会话未登录, sessId无效, 提示错误.
			LOG.info("ssoSession " + ssoSession + " not login yet! "
					+ "(app, sessId)=" + coAppName + ", " + coSessionId);
			throw new IdMException(11, coSessionId);
		}
		
		// The comparison is exact and case-sensitive, so only the literal name "admin" is refused
		// here.
		if (loginUserName.equals("admin"))
		{
			//admin用户不做自动登录
			LOG.info("ssoSession " + ssoSession + " logined user is admin, cannot let app get admin user as logined user! "
					+ "(app, sessId)=" + coAppName + ", " + coSessionId);

			// This uses the same code 11 as the not-logged-in case, so a caller cannot tell the
			// two refusals apart.
			throw new IdMException(11, coSessionId);
		}

		//取coSessionId对应的coSession对象
		CoSession coSession = ssoSession.getCoSession(coAppName, coSessionId);
		
		//从coSession中获取coSession用户名，有可能coSession中没有已登陆的coUserName
		//因此，还需要从统一用户中获取.
		String coUserName = null;
		// The co-session may be missing or hold no name, which leaves coUserName null; the
		// fallback below treats that as empty.
		if(coSession != null){
		    coUserName = coSession.getCoUserName();
		}
		
		String sourceName = ssoSession.getLoginUserSource();
		// Only logins from non-internal sources go through the mapping fallback; internal logins
		// keep the co-session name, which may still be null.
		if(!UserCreator.isInternalSource(sourceName)){//外部源用户登录
           coUserName = getADUserCoUserName(coAppName, loginUserName, coUserName,
                sourceName);
		}
		LOG.debug("get loginUserName["+loginUserName+"], coUserName: "+coUserName
				+" from coSession: " + coSession);
		
		String[] respBodyStrs = idsCtx.getServiceContext().getUserService().makeResponseBody(loginUserName, ssoSession.getLoginBy(), coUserName, coAppName, coSessionId, ssoSession.getLoginUserSource());
		
		// A null body from the user service is reported as error 11, like an unusable session.
		if(respBodyStrs == null){
		    throw new IdMException(11, coSessionId);
		}
		
		apiResponse.setCode(1);
		apiResponse.setDataKeys(respBodyStrs);

	}

    private String getADUserCoUserName(String coAppName, String loginUserName,
            String coUserName, String sourceName) throws IdMException {
        // A mapping is consulted only when no co-session name was found, so an existing name
        // always wins over the mapping.
        if(StringHelper.isEmpty(coUserName) && !UserCreator.isInternalSource(sourceName)){
           UserSource source = idsCtx.getSourceMgr().getUserSource(sourceName);
           UserMapping mapping = null;
           // Only sources flagged as AD are mapped; the login name is passed through the suffix
           // helper before the lookup by app name.
           if(source != null && source.isAD()){
              String uname = UserCreator.getADUserNameWithOutPrincipalNameSuffix(loginUserName);
              mapping = idsCtx.getUserMappingManager().findMapping(uname, coAppName);
           }
		   // When the source is unknown, not AD, or has no mapping, the incoming coUserName is
		   // returned unchanged.
		   if(mapping != null){
		       coUserName = mapping.getCoUserName();
		       LOG.debug("get login UserMapping: " + mapping
							 + ", coUserName: " + coUserName);
		   }
		}
        return coUserName;
    }

    @Override
    public String getServiceName() throws IdMException {
        return NAME;
    }
}
