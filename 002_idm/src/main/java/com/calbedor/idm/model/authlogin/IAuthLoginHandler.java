/*
 * Automatic third-party login: read the identity from the request, map it to an IDS user, then log
 * that user into the SSO session, since login needs the found user.
 */
package com.calbedor.idm.model.authlogin;

import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.session.ISSOSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 第三方自动认证登录: 从请求中取得已由第三方认证的用户标识, 找到IDS用户并登录SSO会话.
 */
public interface IAuthLoginHandler {

	String getUserPrincipalName(HttpServletRequest request, HttpServletResponse response);

	User findUserByUserPrincipalName(String userPrincipalName, String sourceName) throws IdMException;

	void login(ISSOSession ssoSession, User user, String clientIP) throws IdMException;
}
