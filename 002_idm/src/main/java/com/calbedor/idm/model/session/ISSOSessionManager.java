/*
 * Entry points for locating SSO sessions by id, by co-application session or by HTTP request, plus
 * binding a co-application session and logging out.
 */
package com.calbedor.idm.model.session;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SSO会话管理: 查找、绑定和注销SSO会话.
 */
public interface ISSOSessionManager {

	/** 按会话标识查找(已登录或匿名), 不存在或已过期时返回null */
	ISSOSession findSSOSession(String ssoSessionId);

	/** 按协作应用的会话查找其所属的SSO会话 */
	ISSOSession findSSOSession(String coAppName, String coSessionId);

	ISSOSession getSession(String ssoSessionId);

	/** 当前请求的SSO会话, 没有时新建 */
	ISSOSession getSSOSession(HttpServletRequest request, HttpServletResponse response);

	/** 把协作应用的(匿名)会话绑定到SSO会话 */
	boolean coBind(String coAppName, String coSessionId, String ssoSessionId);

	boolean logout(String ssoSessionId);
}
