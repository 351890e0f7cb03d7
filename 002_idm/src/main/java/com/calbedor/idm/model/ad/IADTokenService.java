/*
 * Exchanges a verified domain account for a token and later resolves that token back to a user
 * name. Tokens can be revoked by id, and a switch reports whether the service is enabled.
 */
package com.calbedor.idm.model.ad;

import com.calbedor.idm.exception.IdMException;

/**
 * AD令牌服务: 以AD域帐号口令换取令牌, 令牌可用于自动登录IDS.
 */
public interface IADTokenService {

	boolean isRunning();

	/** 在AD域上校验用户名和口令 */
	boolean verify(String userName, String password, String domain, String ip);

	/**
	 * Returns the new token string issued for the account.
	 */
	String create(String userName, String domain, String ip) throws IdMException;

	/** 注销令牌(以令牌编号) */
	void expire(String id, String userName, String domain, String ip) throws IdMException;

	/** 有效令牌的用户名; 令牌无效或已过期时为null */
	String findUserName(String token);
}
