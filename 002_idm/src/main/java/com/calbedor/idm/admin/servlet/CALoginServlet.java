/*
 * Completes a login step for a request that carries a client certificate. It reads the certificate
 * chain, maps the validated certificate string to a user, and checks that user against an optional
 * Base64-encoded expected user name and against the user of the global SSO session named by
 * gSessionId. If that session already belongs to the same user, the co-app is logged in against it
 * and the client is redirected to the co-app's success URL. If the session has no login user, the
 * request is forwarded to GlobalLoginServlet. Mismatches and lookup failures are thrown as
 * ServletException.
 */
package com.calbedor.idm.admin.servlet;

import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.CAUtil;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CALoginServlet extends HttpServlet {
	private static final long serialVersionUID = 7204602639648969484L;
	private static final Logger LOG = Logger.getLogger(CALoginServlet.class);
	
	private IdentityServer idsServer;
	private IDSContext idsCtx;
	
	/**
	 * Because service is overridden, every HTTP method takes this path.
	 */
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
	    // print request info
	    if (LOG.isDebugEnabled()) LOG.debug(RequestUtil.getRequestInfo(req));
		
		if (!idsServer.isRunning()) {
			resp.sendRedirect(req.getContextPath() + "/admin/halt.jsp");
			return;
		}
		
		String encryCoAppName = req.getParameter("coAppName");
		String encryCoSessId = req.getParameter("coSessionId");
		String encryGlobalSessId = req.getParameter("gSessionId");
		String encryUserName = RequestUtil.getParameterAndTrim(req, "encryUserName");// 为了防止混合用户情况下的重新登录给出的提示
		
		String coAppName = decry(encryCoAppName);
		String coSessionId = decry(encryCoSessId);
		String gSessionId = decry(encryGlobalSessId);
		String encrySuccessUrl = req.getParameter("surl");
		String decryUserName = decry(encryUserName);
		
		// The container places the client certificate chain in this standard request attribute; it
		// is null when the client presented none.
		X509Certificate[] certs = (X509Certificate[])req.getAttribute("javax.servlet.request.X509Certificate");
		LOG.info(CAUtil.getCertsInfo(certs));
		boolean coAppAuthCAAndUserAllowUp = idsCtx.getGlobalConfigMgr().getConfigValueAsBool("sys.sso.auth.coapp_ca_and_user_allow_up", false);
		// Without a certificate, the config flag sys.sso.auth.coapp_ca_and_user_allow_up (default
		// false) decides the outcome: false aborts with an exception, and true forwards to the
		// password login page instead.
		if(certs == null && !coAppAuthCAAndUserAllowUp) {
			throw new ServletException("没有获取到CA证书!");
		} else if(certs== null && coAppAuthCAAndUserAllowUp) {
        	if (LOG.isDebugEnabled()) LOG.debug("can not get certificate, but system allow user policy of password["+coAppAuthCAAndUserAllowUp+"], so forward to globalLoginPage.jsp");
        	req.getRequestDispatcher("/globalLoginPage.jsp").forward(req, resp);
        	return;
        }

		String caStr = null;
		User user = null;
		try {
			// A failed validation surfaces as GeneralSecurityException and a failed user lookup as
			// IdMException, and both are wrapped in ServletException with a message for the user.
			caStr = idsCtx.getCAAuther().getValidCAStr(req);
			user = idsCtx.getUserManager().findByCAStr(caStr);
		} catch (GeneralSecurityException e) {
			LOG.error("the submitted certificate is wrong!", e);
			throw new ServletException("验证CA证书失败!", e);
		} catch(IdMException e) {
			LOG.error("get the user info 0f certificate wrong!", e);
			throw new ServletException("读取证书匹配用户时出错!", e);
		}
		// A certificate that validates but has no bound user is rejected, and the certificate
		// string is included in the message.
		if(user == null) {
			LOG.error("the certificate dismatch with user");
			throw new ServletException("该CA证书没有匹配的IDS用户，请联系系统管理员！<br>证书信息：" + caStr);
		}

		String userName = user.getUserName();
		// When an expected user name was supplied, it must equal the certificate's user exactly;
		// an empty or absent one skips this check.
		if(!StringHelper.isEmpty(decryUserName) && !userName.equals(decryUserName)) {
			// 登录用户与证书绑定用户不符
			throw new ServletException("请关闭浏览器后，使用正确用户重新登录! 说明：1)当前为CA证书方式登录流程，用户提供的证书需要首先与IDS用户做一一对应绑定；2）当前登录用户["+decryUserName+"]与该证书绑定用户["+userName+"]不一致；3）请关闭浏览器后，使用正确用户重新登录!");
		}
		
		// A missing session, or one with no login user name, counts as not yet logged in and takes
		// the else branch below.
		ISSOSession gSession = idsCtx.getSSOSessionManager().findSSOSession(gSessionId);
		if(gSession != null && !StringHelper.isEmpty(gSession.getLoginUserName())) {
			if(userName.equals(gSession.getLoginUserName())) {
				/*
				 *  匹配，
				 *  如果应用登录失败且应用允许访客模式，则以访客模式转到成功登录页面
				 */
				boolean bCoLogin;
				try {
					// An exception from coLogin is recorded through the log manager and rethrown,
					// so the guest fallback below only covers a false return.
					bCoLogin = idsCtx.getSSOSessionManager().coLogin(coAppName, coSessionId, gSession.getId());
				} catch(IdMException e) {
					bCoLogin = false;
					idsCtx.getLogManager().log(e.getMessage(), gSession.getLoginUserName(), (byte)1, gSession.getClientIP(), gSession.getGlobalId(), coAppName, coSessionId, -1);
					throw new ServletException(e.getMessage() + ": " + gSession.getLoginUserName(), e);
				}
				CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(coAppName);
				// Guest mode applies only when coLogin returned false and the co-app allows
				// guests; coApp is dereferenced here, so findCoAppByName must find the named app.
				if(!bCoLogin && coApp.isAllowGuest()) {
					resp.sendRedirect(successUrlAllowGuest(LoginServletBase.coAppSafeUrl(decry(encrySuccessUrl), coApp)));
				} else {
					// In every other case, including a failed coLogin for an app without guest
					// access, the session's login method is set to 1 and logged as changed to CA
					// before the redirect.
					gSession.setLoginBy(1);
					idsCtx.getLogManager().log("全局登录方式改变为CA", userName, (byte)1, gSession.getClientIP(), gSessionId, coAppName, coSessionId);
					resp.sendRedirect(LoginServletBase.coAppSafeUrl(decry(encrySuccessUrl), coApp));
				}
			} else {
				// 不匹配
				throw new ServletException("请关闭浏览器后，使用正确用户重新登录! 说明：1)当前为CA证书方式登录流程，用户提供的证书需要首先与IDS用户做一一对应绑定；2）当前登录用户["+gSession.getLoginUserName()+"]与该证书绑定用户["+userName+"]不一致；3）请关闭浏览器后，使用正确用户重新登录!");
			}
		} else {
			// 登录处理
			req.getRequestDispatcher("/GlobalLoginServlet").forward(req, resp);
		}
	}
	
	/**
	 * Appends agMode=1 with & when the URL already has a query and with ? otherwise; for example
	 * x.jsp becomes x.jsp?agMode=1 and x.jsp?a=b becomes x.jsp?a=b&agMode=1.
	 */
	private String successUrlAllowGuest(String successUrl) {
		StringBuffer sb = new StringBuffer(256);
		sb.append(successUrl);
		sb.append((successUrl.indexOf('?') >= 0 ) ? '&' : '?');
		sb.append("agMode").append('=').append('1');
		return sb.toString();
	}
	
	/**
	 * Both fields are set once here from the idmServer context attribute and are shared by all
	 * requests.
	 */
	public void init(ServletConfig sc) throws ServletException {
        super.init(sc);
        this.idsServer = (IdentityServer)getServletContext().getAttribute("idmServer");
        this.idsCtx = idsServer.getModelService();
        LOG.info("idsServer=" + idsServer);
    }
	
	private String decry(String decryptStr) {
		return Base64Util.decode(decryptStr);
	}
	
}
