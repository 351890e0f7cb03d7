/*
 * Issues and resolves AD tokens held in memory. create stores each encoded token under an id taken
 * from the context's session-id generator. findUserName decodes a presented token and accepts it
 * only if the stored string for its id is identical and younger than the configured age. expire
 * removes a token by id. Tokens exist only in this instance's map.
 */
package com.calbedor.idm.model.ad.impl;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.ad.IADTokenService;
import com.calbedor.idm.util.LdapHelper;
import com.calbedor.idm.util.StringHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AD令牌服务: 以LDAP简单绑定(sys.adtoken.ldapUrl)校验AD帐号, 签发的令牌保存在内存中, 到期(sys.adtoken.maxAge小时)或注销后失效.
 */
public class ADTokenService implements IADTokenService {

	private final IDSContext idsCtx;

	/** 编号 -> 令牌 */
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	public ADTokenService(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public boolean isRunning() {
		return idsCtx.getGlobalConfigMgr().getConfigValueAsBool("sys.adtoken.service.open", false);
	}

	public boolean verify(String userName, String password, String domain, String ip) {
		String url = idsCtx.getGlobalConfigMgr().getConfigValue("sys.adtoken.ldapUrl", "");
		if (StringHelper.isEmpty(url) || StringHelper.isEmpty(userName) || StringHelper.isEmpty(password)
				|| StringHelper.isEmpty(domain)) {
			return false;
		}
		// Binds as userName@domain; whether the bind succeeds is the verification result.
		return LdapHelper.tryConnect(url, userName + "@" + domain, password, "com.sun.jndi.ldap.LdapCtxFactory");
	}

	public String create(String userName, String domain, String ip) throws IdMException {
		String id = idsCtx.generateSessionId();
		String token = ADTokenGenerator.generate(id, userName, domain, ip);
		tokens.put(id, token);
		return token;
	}

	public void expire(String id, String userName, String domain, String ip) throws IdMException {
		// An unknown or already removed id throws, so expiring the same token twice fails the
		// second time.
		if (id == null || tokens.remove(id) == null) {
			throw new IdMException("ADToken[" + id + "] not exist");
		}
	}

	public String findUserName(String token) {
		String[] infos = ADTokenGenerator.parse(token);
		// The whole string is compared with the stored token, so a token whose id is known but
		// whose other fields differ is refused.
		if (infos == null || !token.equals(tokens.get(infos[0]))) {
			return null;
		}
		// Converts hours to milliseconds: the default of 12 gives 43,200,000 ms.
		long maxAge = idsCtx.getGlobalConfigMgr().getConfigValueAsInt("sys.adtoken.maxAge", 12) * 3600000L;
		if (System.currentTimeMillis() - StringHelper.parseLong(infos[4]) > maxAge) {
			// Expired tokens are removed lazily, only when they are looked up.
			tokens.remove(infos[0]);
			return null;
		}
		return infos[1];
	}
}
