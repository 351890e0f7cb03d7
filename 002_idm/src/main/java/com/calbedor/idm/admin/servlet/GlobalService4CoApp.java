/*
 * Accepts login and logout notifications from co-applications for the identity server's single
 * sign-on. doGet reads the method parameter and passes the request to doLoginService or
 * doLogoutService. Each handler Base64-decodes its parameters, works out a redirect target for the
 * named co-app, acts on the global session through the SSO session manager, and then redirects the
 * browser. The IdentityServer is fetched once in init and shared by all handlers, so init must run
 * before any request.
 */
package com.calbedor.idm.admin.servlet;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.model.session.ISSOSessionManager;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/** 
 * 用于实现跨应用登录和注销的服务，供子应用调用
 */
public class GlobalService4CoApp extends GlobalLoginServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(GlobalService4CoApp.class); 
	
	/**
	 * Set in init from the servlet context and read by every handler, so the context attribute
	 * must exist when init runs.
	 */
	private IdentityServer idsServer;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		if (LOG.isDebugEnabled()) {
			LOG.debug(RequestUtil.getRequestInfo(req));
		}
		//检查ids server是否可用
		if (!serverActived(req, resp))
			return;
		
		//登陆还是注销，通过method参数
		String actionName = req.getParameter("method");
		// No return follows the error, but an empty value matches neither branch below, so the
		// request ends after the 500.
		if (StringHelper.isEmpty(actionName)) {
			resp.sendError(500, "method param is null");
		}
		// Only the exact values login and logout are dispatched; any other method value produces
		// no response from this method.
		if ("login".equals(actionName)) {
			doLoginService(req, resp);
		}
		if ("logout".equals(actionName)) {
			doLogoutService(req, resp);
		}
	}
	
	/**
	 * 处理子应用的通知注销请求
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 */
	private void doLogoutService(HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException {
		//页面传送过来的，coAppName、coSessionId都是加密了的
		String encryCoAppName = req.getParameter("coAppName");
		String encryCoSessId = req.getParameter("coSessionId");
		String encrySuccessUrl = req.getParameter("surl");
		//解密，有效的值
		String coAppName = decry(encryCoAppName);
		String coSessionId = decry(encryCoSessId);
		// The redirect target comes from the decoded surl together with the co-app record looked
		// up by the decoded name.
		String toUrl = LoginServletBase.coAppSafeUrl(decry(encrySuccessUrl),
				idsServer.getModelService().getCoAppManager().findCoAppByName(coAppName));
		
		//log
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("coAppName=").append(coAppName)
					.append(", coSessId=").append(coSessionId).toString());
		}
		//退出登录
		doGlobalLogout(resp, coAppName, coSessionId, toUrl);
	}

	/**
	 * 退出登录。
	 * 如果不存在对应的全局会话，直接跳转
	 * @param resp
	 * @param coAppName
	 * @param coSessionId
	 * @throws IOException
	 */
	protected void doGlobalLogout(HttpServletResponse resp, String coAppName,
			String coSessionId, String toUrl) throws IOException {
		IDSContext idsCtx = idsServer.getModelService();
		ISSOSessionManager sm = idsCtx.getSSOSessionManager();
		try {
			//通过coApp标识和coSession
			ISSOSession gSession = sm.findSSOSession(coAppName, coSessionId);
			// A missing session is not an error: nothing is logged or logged out, and the finally
			// block still redirects.
			if (gSession != null) {
				//log
				idsCtx.getLogManager().logLoginEvent(
						"用户发出注销请求", gSession.getLoginUserName(), gSession.getClientIP(),
						gSession.getGlobalId(), 0,
						coAppName, coSessionId, null);
				//注销全局会话
				sm.logout(gSession.getGlobalId());
			}
		} catch (Exception e) {
			LOG.error(new StringBuilder("globalLogout error, msg = ").append(e).toString());
		} finally{
			// The redirect sits in finally, so the browser is sent to toUrl even when no session
			// matches or the lookup or logout throws.
			resp.sendRedirect(toUrl);
		}
	}

	/**
	 * 处理子应用的通知登录请求
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 */
	private void doLoginService(HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException {
		//页面传送过来的，coAppName、coSessionId都是加密了的
		String encryCoAppName	= req.getParameter("coAppName"	);
		String coAppName = decry(encryCoAppName);
		
		String encryCoSessId = req.getParameter("coSessionId");
		String coSessionId = decry(encryCoSessId);
		//从参数中取出全局session的id
		String encryGlobalSessId = req.getParameter("gSessionId");	
		//以加密传送上来的为准，没有的话就用server自己的
		String gSessionId;
		// A gSessionId sent by the co-app takes precedence; the server's own global session id is
		// used only when the decoded value is empty.
		gSessionId = decry(encryGlobalSessId);
		String encrySuccessUrl = req.getParameter("surl");
		//解密，解出真正要跳转的值
		String toUrl = LoginServletBase.coAppSafeUrl(decry(encrySuccessUrl),
				idsServer.getModelService().getCoAppManager().findCoAppByName(coAppName));
		// 获得SSOSessionId
		if (StringHelper.isEmpty(gSessionId)) {
			gSessionId = super.getGlobalSessionId(req, resp);
		}
		//log
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("coAppName=").append(coAppName)
					.append(", coSessId=").append(coSessionId)
					.append(", gSessId=").append(gSessionId).toString());
		}
		boolean bLogged = false;
		int errCode = 0;
		//如果CA认证存在的话,此参数可以是true或false
		boolean useCA = false;
		//是否为CA认证请求
		if (idsServer.hasCA()){
			useCA = idsServer.getModelService().getCAAuther().isCAReq(req);
		}
		// useCA can be true only when the server has CA support and the request itself is a CA
		// request.
		if (useCA) {
			try {
				//切换为CA认证模式
				bLogged = loginByCA(req, coAppName, coSessionId, gSessionId);
			} catch (IdMException ex) {
				LOG.error(new StringBuilder("loginByCA failed! gSessId=")
						.append(gSessionId).append(", app=")
						.append(coAppName).toString(), ex);
				errCode = ex.getErrCode();
				// A CA failure is rethrown as a ServletException, so finishLogin never runs and no
				// failure redirect is sent.
				throw new ServletException(new StringBuilder("使用CA登录失败!")
						.append(ex.getMessage()).toString(),
						ex);
			}
		} else {
			//用户名
			String userName = "";
			//密码
			String passwd = "";
			//页面传送过来的，userName、password都是加密了的
			userName = decry(req.getParameter("userName"));
			passwd = decry(req.getParameter("password"));
			//正常认证
			try {
				bLogged = login(req, coAppName, coSessionId, gSessionId, userName, passwd);
			} catch (IdMException ex) {
				LOG.error(new StringBuilder("login failed! gSessId=")
						.append(gSessionId).append(", user=")
						.append(userName).append(", app=").append(coAppName).toString(), ex);
				// A failed password login keeps bLogged false and passes the exception's code to
				// the failure URL.
				errCode = ex.getErrCode();
			}

			/** 记住密码登录 */
			//时间不为-1么，就要用到cookie了
		    double cookieTime = RequestUtil.getParameterAsDouble(req, "cookieTime", -1);
			// The parameter defaults to -1 when absent. Any other value sends the auto-login
			// cookie, whether or not the login above succeeded.
			if (cookieTime != -1)
				super.sendAutoLoginCookie(req, resp, userName, passwd, cookieTime);//把passwd也传进去
			/** <<<<<<记住密码登录 */
		}
		//完结登录，根据结果跳转
		finishLogin(resp, encryCoAppName, encryCoSessId, encrySuccessUrl, toUrl, bLogged, errCode);
	}

	/**
	 * 完成认证
	 * @param bLogged 是否登录成功
	 */
	protected void finishLogin(HttpServletResponse resp,
			String encryCoAppName, String encryCoSessId, String encrySuccessUrl, String toUrl,
			boolean bLogged, int errCode) throws IOException
			{
		if (bLogged) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuilder("SSO login OK! go to ")
						.append(toUrl).toString());
			}
			resp.sendRedirect(toUrl);
		} else {
			String globalFailureUrl = getFailUrl(errCode, encryCoAppName, encryCoSessId, encrySuccessUrl);
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuilder("SSO login fail! go to ").append(globalFailureUrl).toString());
			}
			resp.sendRedirect(globalFailureUrl);
		}
	}

	/**
	 * 无密码的登录
	 * @param req
	 * @param coAppName
	 * @param coSessionId
	 * @param gSessionId
	 * @param userName
	 */
	protected boolean loginNoPassword(HttpServletRequest req,
			String coAppName, String coSessionId, String gSessionId, String userName) throws IdMException{
		IDSContext idsCtx = idsServer.getModelService();
		// The client IP comes from RequestUtil using the server's configured original-client-IP
		// header token, so proxied requests can record the forwarded address.
		return idsCtx.getSSOSessionManager().loginNoPassword(gSessionId, coAppName,
				coSessionId, userName, RequestUtil.getRemoteAddr(req,
						idsCtx.getServer().getOriginalClientIPHttpHeaderToken()));
	}
	
	/**
	 * 拼接登录失败后的跳转地址
	 * @param errCode
	 * @param encryCoAppName
	 * @param encryCoSessId
	 * @param successUrl
	 * @return
	 */
	private String getFailUrl(int errCode, String encryCoAppName, String encryCoSessId, String successUrl) {
		StringBuffer sb = new StringBuffer(256);
		String ssoUrl = idsServer.getSSOUrl();
		sb.append(ssoUrl);
		// Picks the separator from whether the SSO URL already has a query. For example,
		// /sso/login gets ?coAppName=..., and /sso/login?lang=cn gets &coAppName=....
		sb.append(ssoUrl.indexOf('?') > 0 ? '&' : '?');
		sb.append("coAppName=").append(encryCoAppName);
		sb.append("&coSessionId=").append(encryCoSessId);
		// The surl value is appended exactly as it was received, still Base64-encoded, like the
		// co-app name and session id.
		sb.append("&surl=").append(successUrl);
		sb.append("&errCode=").append(errCode);
		// The errCode and loginResult=fail markers let the SSO page show why the login failed.
		sb.append("&loginResult=fail");
		return sb.toString();
	}
	
	/**
	 * POST请求按GET处理
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// POST shares the GET path, so parameters may arrive either way.
		doGet(req, resp);
	}

	@Override
	public void init(ServletConfig sc) throws ServletException{
		super.init(sc);
		// The attribute name idmServer must match whatever stored the IdentityServer in the
		// servlet context.
		idsServer = (IdentityServer) this.getServletContext().getAttribute("idmServer");
		LOG.info(new StringBuilder("idsServer=").append(idsServer).toString());
	}
	
	//解码页面传来的参数
	private String decry(String decryptStr){
		// The parameters are only Base64-decoded here. Whatever Base64Util.decode returns for a
		// missing parameter is passed on as is.
		return Base64Util.decode(decryptStr);
	}
}
