package com.calbedor.idm.model.login;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.auth.request.CoLoginAuthRequest;
import com.calbedor.idm.model.auth.request.IAuthnRequest;
import com.calbedor.idm.model.auth.response.IAuthnResult;
import com.calbedor.idm.model.session.ISSOSession;

/**
 * 登录控制: 认证用户, 登录SSO会话并登录协作应用.
 */
public interface ILoginController {

	/** 只认证, 不登录; 不通过时抛出IdMException */
	IAuthnResult authenticate(IAuthnRequest request) throws IdMException;

	/** 认证后登录SSO会话, 并以coSessionId登录请求的目标应用 */
	boolean login(IAuthnRequest request, String ssoSessionId, String coSessionId) throws IdMException;

	/** 已登录的SSO会话登录协作应用 */
	boolean coLogin(CoLoginAuthRequest request, String coSessionId, ISSOSession ssoSession) throws IdMException;

	/** 是否允许以用户名以外的属性(loginType/loginKey)登录 */
	boolean multiLoginAllowed();
}
