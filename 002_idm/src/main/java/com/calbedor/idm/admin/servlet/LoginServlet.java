/*
 * Supplies the concrete hooks LoginServletBase calls during SSO login. They decide whether a
 * session is treated as not logged in, perform a sub-application login, and bind an anonymous
 * sub-application session to an existing global session. Each hook works through idmServer's model
 * service.
 */
package com.calbedor.idm.admin.servlet;

import com.calbedor.idm.exception.AccessException;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.auth.request.CoLoginAuthRequest;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.model.session.ISSOSessionManager;
import com.calbedor.idm.util.RequestUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class LoginServlet extends LoginServletBase {
    private static final Logger LOG = Logger.getLogger( LoginServlet.class );
	private static final long serialVersionUID = 2L;
	
	@Override
	protected boolean checkSSOStatus(ISSOSession ssoSession) {
		// Returns true when there is no session, the session has no login user name, or it is not
		// marked as logged in. It returns false only for a session with a user that is logged in.
		if (ssoSession == null) return true;
		return (ssoSession.getLoginUserName()==null || !ssoSession.isLogined());
	}
	
	@Override
	protected boolean coLogin(HttpServletRequest req, 
			String coAppName, String coSessionId, ISSOSession session) throws IdMException {
		// The client address is resolved through RequestUtil using the server's configured
		// original-client-IP header token.
		CoLoginAuthRequest coLoginRequest = new CoLoginAuthRequest(session, 
				coAppName, RequestUtil.getRemoteAddr(req, idmServer.getOriginalClientIPHttpHeaderToken()));
		return idmServer.getModelService().getLoginController().coLogin(coLoginRequest,
				coSessionId, session);
	}
    @Override
    protected void createGSessionByAnony( String sessionId,String coAppName, String coSessionId ) throws AccessException, IdMException
    {
        ISSOSessionManager ssoMgr = idmServer.getModelService().getSSOSessionManager();

        /** 将子应用会话绑定到已存在的全局会话 */
        ISSOSession ssoSession = ssoMgr.findSSOSession( sessionId );
        // An unknown global session id only logs a warning and returns. The sub-application stays
        // unbound, and no exception is thrown.
        if ( ssoSession == null ){
            LOG.warn("get ssoSession is null by ssoSessionId[" + sessionId
                     + "], so can not coBind with coAppName[" + coAppName + "], coSessionId["
                     + coSessionId + "]");
            return;
        }
        ssoMgr.coBind( coAppName, coSessionId, ssoSession.getId() );
    }
}
