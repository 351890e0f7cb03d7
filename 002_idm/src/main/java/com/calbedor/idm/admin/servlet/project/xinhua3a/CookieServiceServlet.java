/*
 * Serves a plain-text ticket protocol: service reads the Action parameter and hands the request to
 * auth, keep or exit. Each of these writes one code as the whole response body and closes the
 * writer; a successful auth also appends the ticket. auth logs a user in against the identity
 * server and returns the SSO session id as the ticket. keep and exit look that ticket up with the
 * SSO session manager before setting a cookie or logging the session out. init must run before any
 * request, since every handler reads the fields it fills.
 */
package com.calbedor.idm.admin.servlet.project.xinhua3a;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.AuthnRequestHelper;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.util.RequestUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CookieServiceServlet extends HttpServlet {
	private IdentityServer idsServer ;
	private IDSContext idsCtx ;

	/**
	增加私有的Logger
	*/
	private static final Logger logger = Logger.getLogger(CookieServiceServlet.class);
	/*
	 * (non-Javadoc)
	 * @see javax.servlet.GenericServlet#init()
	 */
	public void init() throws ServletException {
		super.init();
		// The IdentityServer is expected in the servlet context attribute idmServer; the next line
		// dereferences it, and idsCtx is the same model service that later code reaches through
		// idsServer.getModelService().
		idsServer = (IdentityServer) getServletContext().getAttribute("idmServer");
		idsCtx = idsServer.getModelService();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.GenericServlet#destroy()
	 */
	public void destroy() {
		super.destroy();
	}
	
	/**
	 * Overrides service, so every HTTP method reaches this dispatch; the constant sits on the left
	 * of equals, so a missing Action parameter falls through to E_INVALID_ACT.
	 */
	protected void service(HttpServletRequest request,  HttpServletResponse response) throws ServletException, IOException {
		String act = request.getParameter(Constants.REQ_PARM_ACT) ;

		if(Constants.COOKIE_AUTH.equals(act)) {
			auth(request,response) ;
		} else if(Constants.COOKIE_KEEP.equals(act)) {
			keep(request,response) ;
		} else if(Constants.COOKIE_EXIT.equals(act)) {
			exit(request,response);
		} else {
			error(response,Constants.E_INVALID_ACT);
		}
	}

	/**
	 * Writes the code as the entire body and closes the writer, so each caller returns straight
	 * after calling it.
	 */
	private void error(HttpServletResponse response,String msg) throws IOException {
		PrintWriter out = response.getWriter() ;
		out.append(msg) ;
		out.close() ;
	}
	
	private void exit(HttpServletRequest request,HttpServletResponse response) throws IOException {
		String uniq = request.getParameter(Constants.SSO_TICKET_UNIQ);
		ISSOSession uniqSSoSession = idsCtx.getSSOSessionManager().findByGlobalId(uniq);
		if (uniqSSoSession == null){
			error(response,Constants.E_INVALID_TICKET) ;
			logger.error("uniq["+uniq+"]is invalid when user eixt system.");
			return;
		}
		//如果已经登录了，则注销该Session及SSO Cookie
		if (this.idsServer.getModelService().getSSOSessionManager().isLoginedSession(uniq)) {
			this.idsServer.getModelService().getSSOSessionManager().logout(uniq);
			this.idsServer.clearSSOCookie(request,response);
		}
		
		//无论是否登录，都需要注销自动登录Cookie
		this.idsServer.clearAutoLoginCookie(request,response);
		PrintWriter out = response.getWriter() ;
		out.append(Constants.E_RESP_SUCCESS) ;
		out.close() ;
	}
	
	private void auth(HttpServletRequest request,HttpServletResponse response) throws IOException {
		String userName = request.getParameter(Constants.REQ_PARM_USER);
		String password = request.getParameter(Constants.REQ_PARM_PWD);
		logger.debug("Get request userName:"+userName);
		// Only null is rejected here; empty strings go on to the login attempt.
		if (userName == null || password == null){
			error(response,Constants.E_INVALID_PARM) ;
			logger.error("get userName or password is null,so return directly!");
			return;
		}
		// The SSO session id is taken before login and becomes the ticket returned to the client
		// on success.
		String ssoSessionId = this.idsServer.getSSOSessionId(request,response);
		boolean isAllowMultiLoginType = 
			this.idsServer.getModelService().getLoginController().multiLoginAllowed();
		boolean bLogined = false;
		String errorMsg = "新华08用户认证失败！";
		int errCode = 0;
		try {
		    SimpleAuthnRequest authRequest = 
		        AuthnRequestHelper.buildSimpleAuthnRequest(
		            isAllowMultiLoginType, //多重登录
		            "userName", //不想使用缺省的loginName认证
		            null,
		            userName, password, 
		            "ids_internal", 
		            "ids",
		            RequestUtil.
		                getRemoteAddr(request, 
		                    idsServer.getOriginalClientIPHttpHeaderToken()));
		    bLogined = this.idsServer.getModelService().getLoginController().login(authRequest,ssoSessionId,this.idsServer.toString()) ;
		}catch( IdMException e ) {
			errorMsg = e.getMessage();
			errCode = e.getErrCode();
			logger.error(""+errCode+":"+errorMsg);
		}
		// errorMsg and errCode only reach the log; the client gets E_AUTH_FAILURE whether login
		// returned false or threw IdMException, while other exception types are not caught here.
		if (!bLogined){
			error(response,Constants.E_AUTH_FAILURE) ;
			logger.error("user["+userName+"]authentication failed. ");
			return ;			
		}		
		String uniq = ssoSessionId;
		logger.debug("get uniqToken:"+uniq+"success.");
		PrintWriter out = response.getWriter() ;
		// The success body is the code, a colon, then the ticket, e.g. 000000:abc123 for session
		// id abc123.
		out.append(Constants.E_AUTH_SUCCESS+":"+uniq);
		out.close() ;
	}

	private void keep(HttpServletRequest request,HttpServletResponse response) throws IOException {
		String uniq = request.getParameter(Constants.SSO_TICKET_UNIQ);
		logger.debug("get uniq:"+uniq+" from xinhua08 agent by requset.");
		ISSOSession loginSSoSession = idsCtx.getSSOSessionManager().findByGlobalId(uniq);
		if (loginSSoSession == null){
			error(response,Constants.E_INVALID_TICKET) ;
			logger.error("uniq["+uniq+"]is invalid.");
			return;
		}
		
		// The cookie carries the ticket under CookieTicket, scoped to this web application's
		// context path; with no max age set it lasts for the browser session.
		Cookie cookie = new Cookie(Constants.SSO_TICKET_COOKIE, uniq);
		cookie.setPath(request.getContextPath());
		response.addCookie(cookie);
		logger.debug("set Cookie["+cookie.getName()+"] is success.");
		PrintWriter out = response.getWriter() ;
		out.append(Constants.E_RESP_SUCCESS) ;
		out.close() ;
	}
}
