/*
 * Logs a user in by first checking any verify code the request carries, then authenticating
 * through the context's authenticator. It then registers the user on the SSO session, records a
 * login log entry and fires an AfterLoginEvent. Finally, when a cooperating application and
 * session are named, it checks the user's access and logs that application in. The public coLogin
 * re-authenticates a cooperating-application request and reuses the same access check and SSO
 * coLogin step.
 */
package com.calbedor.idm.model.login;

import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.event.EventContext;
import com.calbedor.idm.exception.ErrCode;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.auth.request.AbstractAuthnRequest;
import com.calbedor.idm.model.auth.request.CoLoginAuthRequest;
import com.calbedor.idm.model.auth.request.IAuthnRequest;
import com.calbedor.idm.model.auth.request.SimpleAuthnRequest;
import com.calbedor.idm.model.auth.response.IAuthnResult;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.model.session.SSOSessionManager;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * 登录控制的实现: 经IdMAuthenticator认证, 再由SSO会话管理登录会话和协作应用.
 */
public class LoginController implements ILoginController {

	private static final Logger LOG = Logger.getLogger(LoginController.class);

	/**
	 * This context is shared with subclasses such as the JIT controller, which use it for user,
	 * source and configuration lookups.
	 */
	protected final IDSContext idsCtx;

	public LoginController(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public IAuthnResult authenticate(IAuthnRequest request) throws IdMException {
		return idsCtx.getAuthenticator().authenticate(request);
	}

	public boolean multiLoginAllowed() {
		return idsCtx.getGlobalConfigMgr().getConfigValueAsBool("sys.login.multi.allowed", false);
	}

	public boolean login(IAuthnRequest request, String ssoSessionId, String coSessionId) throws IdMException {
		// Every request passed here must extend AbstractAuthnRequest; any other IAuthnRequest
		// implementation fails this cast with ClassCastException.
		AbstractAuthnRequest req = (AbstractAuthnRequest) request;
		SSOSessionManager mgr = idsCtx.getSSOSessionManager();
		// 不带验证码的请求(登录页、自动登录)由调用方按是否显示验证码自行校验
		if (request instanceof SimpleAuthnRequest && ((SimpleAuthnRequest) request).getVerifyCode() != null) {
			checkVerifyCode(mgr, ssoSessionId, ((SimpleAuthnRequest) request).getVerifyCode());
		}
		// This calls the overridable authenticate, so a subclass step such as the JIT import also
		// applies to full logins.
		User user = authenticate(request).getUser();
		String userName = user.getUserName();
		if (!mgr.loginIDS(ssoSessionId, userName, req.getAuthClientIP(), user.getSourceName(), user)) {
			LOG.warn("ssoSession[" + ssoSessionId + "] fail to login user[" + userName + "]");
			return false;
		}
		ISSOSession session = mgr.findSSOSession(ssoSessionId);
		if (session != null) {
			session.setLoginBy(req.getAuthBy());
		}
		String coAppName = req.getDestCoApp();
		idsCtx.getLogManager().logLoginEvent("用户" + userName + "登录成功", userName, req.getAuthClientIP(),
				ssoSessionId, 0, coAppName, coSessionId, "");
		EventContext event = new EventContext("AfterLoginEvent");
		event.add("coAppName", coAppName);
		event.add("userName", userName);
		event.add("user", user);
		event.setReceivers(new User[] { user });
		// A failure while firing the event is only logged, so it does not undo a login that has
		// already been recorded.
		try {
			idsCtx.fire(event);
		} catch (IdMException e) {
			LOG.error("fail to fire AfterLoginEvent of user[" + userName + "]", e);
		}
		// An empty application name, the name "ids", or an empty cooperating session id ends the
		// flow with true and touches no application. For example, a portal login with no destCoApp
		// returns here.
		if (StringHelper.isEmpty(coAppName) || "ids".equals(coAppName) || StringHelper.isEmpty(coSessionId)) {
			return true;
		}
		return coLogin(userName, user.getSourceName(), coAppName, coSessionId, ssoSessionId, req.getAuthClientIP());
	}

	public boolean coLogin(CoLoginAuthRequest request, String coSessionId, ISSOSession ssoSession)
			throws IdMException {
		User user = authenticate(request).getUser();
		return coLogin(user.getUserName(), user.getSourceName(), request.getDestCoApp(), coSessionId,
				ssoSession.getId(), request.getAuthClientIP());
	}

	/** 先检查用户能否访问该应用(不能时抛出AccessException), 再登录应用 */
	private boolean coLogin(String userName, String sourceName, String coAppName, String coSessionId,
			String ssoSessionId, String clientIP) throws IdMException {
		// The access check runs first; if it throws, the SSO session's coLogin is never attempted.
		idsCtx.getAccessCtrl().accessCheck(userName, sourceName, coAppName, clientIP);
		return idsCtx.getSSOSessionManager().coLogin(coAppName, coSessionId, ssoSessionId);
	}

	/** 会话中有待校验的验证码时, 请求须带上相同的验证码; 验证码只能用一次 */
	private void checkVerifyCode(SSOSessionManager mgr, String ssoSessionId, String verifyCode)
			throws IdMException {
		String expected = mgr.getVerifyCode(ssoSessionId);
		if (StringHelper.isEmpty(expected)) {
			return;
		}
		// The stored code is cleared before the comparison, so a wrong guess also uses it up and a
		// new code is needed for the next attempt.
		mgr.setVerifyCode(ssoSessionId, "");
		boolean caseSensitive = idsCtx.getVerifyCodeManager().getVerifyCodeConfig().isCaseSensitive();
		// With case sensitivity off, an expected "aB3x" accepts "AB3X". When case sensitivity is
		// on, only the exact string passes.
		if (caseSensitive ? !expected.equals(verifyCode) : !expected.equalsIgnoreCase(verifyCode)) {
			throw new IdMException(ErrCode.VERIFY_CODE_ERROR, "验证码错误");
		}
	}
}
