/*
 * Declares access to third-party authorization sites: fetching a site by name, running the
 * authorization redirect or callback for a session's OAuth record, and mapping a third-party
 * account to its IDS user.
 */
package com.calbedor.idm.model.oauth;

import com.calbedor.idm.data.bo.OAuthInfo;
import com.calbedor.idm.data.bo.OpenAuthSite;
import com.calbedor.idm.data.bo.UserMapping;
import com.calbedor.idm.exception.IdMException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 第三方开放授权站点服务.
 */
public interface IOAuthSiteService {

	OpenAuthSite get(String siteName) throws IdMException;

	/** 请求站点授权: 没有授权码时重定向到站点授权页; 站点回调带回授权码时换取访问令牌, 会话以站点账号同名的IDS用户登录 */
	void authorization(HttpServletRequest request, HttpServletResponse response, OAuthInfo oAuthInfo,
			OpenAuthSite site) throws IdMException;

	/** 第三方账号(站点名-uid)绑定的IDS用户映射 */
	UserMapping getIdsUserMappings(String thirdUserName) throws IdMException;
}
