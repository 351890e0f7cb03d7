package com.calbedor.idm.model.oauth;

import com.calbedor.idm.data.bo.OAuthAccessToken;
import com.calbedor.idm.data.bo.OAuthInfo;
import com.calbedor.idm.data.bo.OAuthRequestToken;
import com.calbedor.idm.data.bo.OpenAuthSite;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.exception.auth.OAuthException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 与一类第三方开放授权站点的交互.
 */
public interface IOpenAuthHandler {

	/** 重定向到站点的授权页 */
	OAuthRequestToken prepareAuth(HttpServletRequest request, HttpServletResponse response, OAuthInfo oAuthInfo,
			OpenAuthSite site) throws IdMException, OAuthException;

	/** 站点回调后以授权码换取访问令牌 */
	OAuthAccessToken authorization(HttpServletRequest request, HttpServletResponse response, OAuthInfo oAuthInfo,
			OpenAuthSite site) throws IdMException, OAuthException;

	/** 以访问令牌取站点上的用户信息 */
	Map<String, String> getUserInfo(OAuthInfo oAuthInfo, OpenAuthSite site) throws IdMException, OAuthException;
}
