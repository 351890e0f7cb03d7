/*
 * Defines the local cache for single sign-on state. It holds guest and logged-in sessions keyed by
 * session id, sessions indexed by a co-application session key, and login information keyed by
 * user name.
 */
package com.calbedor.idm.model.session;

import com.calbedor.idm.data.bo.LoginInfo;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.nosql.INoSqlClientWrapper;

import java.util.Map;

/**
 * 远程服务代理缓存接口
 *
 */
public interface ILocalCacher {
	
	/**
	 * The two start variants and stop form the lifecycle, and both implementations shown here
	 * treat all three as no-ops.
	 */
	void start(IDSContext ctx);
	void start(IDSContext ctx, INoSqlClientWrapper sqlClient);
	void stop();

	void setGuestSSOSession(String ssoSessionId, ISSOSession ret);
	void setCoSessionIndex(String coSessionKey, ISSOSession ssoSession);
	void setLoginedSSOSession(ISSOSession ssoSession);
	void setLoginInfo(LoginInfo loginInfo);

	ISSOSession getLoginedSession(String ssoSessionId);
	ISSOSession getGuestSession(String ssoSessionId);
	ISSOSession getSession(String coAppName, String coSessionId);
	LoginInfo getLoginInfo(String loginUserName);
	
	void removeGuestSSOSession(String ssoSessionId);
	void removeLoginInfo(String loginUserName);
	void removeLoginedSSOSession(String ssoSessionId);
	void removeCoSessionIndex(String coAppName, String coSessionId);
	/**
	 * Takes a key that is already built, while the overload above takes the application name and
	 * the session id.
	 */
	void removeCoSessionIndex(String key);
	Map<String, ISSOSession> getAllLoginedSSOSessions();
	Map<String, ISSOSession> getAllGuestSSOSessions();
	Map<String, ISSOSession> getAllCoIndexSSOSessions();
	Map<String, LoginInfo> getAllLoginInfos();
}
