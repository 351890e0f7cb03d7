/*
 * Declares storage for OAuth records and lookups by access token, by authorization code, and by
 * server name or client id within one SSO session. It also declares a conversion from a session
 * type to a record lifetime.
 */
package com.calbedor.idm.model.oauth;

import com.calbedor.idm.data.bo.OAuthInfo;
import com.calbedor.idm.exception.IdMException;

/**
 * OAuth认证信息(OAuthInfo)的存取. 一条信息属于一个SSO会话, 随会话类型(logined/anonymous)的超时时间过期.
 */
public interface IOAuthInfoManager {

	void add(OAuthInfo oAuthInfo) throws IdMException;

	void update(OAuthInfo oAuthInfo) throws IdMException;

	void delete(OAuthInfo oAuthInfo) throws IdMException;

	/** 按访问令牌查找 */
	OAuthInfo find(String accessToken) throws IdMException;

	/** SSO会话在认证站点oauthServerName上的认证信息, 没有时新建一条 */
	OAuthInfo find(String oauthServerName, String ssoSessionId) throws IdMException;

	/** SSO会话对联合认证客户端clientId的认证信息 */
	OAuthInfo findByClientId(String clientId, String ssoSessionId) throws IdMException;

	/** 按授权码查找 */
	OAuthInfo findByCode(String code) throws IdMException;

	/** 会话类型(logined/anonymous)对应的有效时长(毫秒) */
	long getExpiryTimeAsMillis(String sessionType);
}
