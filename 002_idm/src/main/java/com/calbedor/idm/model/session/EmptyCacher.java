/*
 * Provides an ILocalCacher that keeps nothing, so a caller can run without local caching and keep
 * the same code. Each store and remove call returns at once, and each single lookup returns null
 * as a cache miss. The getAll methods hand back empty maps.
 */
package com.calbedor.idm.model.session;

import com.calbedor.idm.data.bo.LoginInfo;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.nosql.INoSqlClientWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * 不缓存任何内容的空实现
 *
 */
public class EmptyCacher implements ILocalCacher {

	public EmptyCacher() {

	}

	@Override
	public void setGuestSSOSession(String ssoSessionId, ISSOSession ret) {
		return;
	}

	
	@Override
	public void setCoSessionIndex(String coSessionKey, ISSOSession ssoSession) {
		return;
	}

	@Override
	public void setLoginedSSOSession(ISSOSession ssoSession) {
		return;
	}

	@Override
	public void setLoginInfo(LoginInfo loginInfo) {
		return;
	}

	@Override
	public ISSOSession getLoginedSession(String ssoSessionid) {
		// Null is the only result, so callers must treat every lookup as a miss and get the
		// session from somewhere else.
		return null;
	}
	
	@Override
	public ISSOSession getGuestSession(String ssoSessionId) {
		return null;
	}

	@Override
	public ISSOSession getSession(String coAppName, String coSessionId) {
		return null;
	}

	@Override
	public LoginInfo getLoginInfo(String loginUserName) {
		return null;
	}

	@Override
	public Map<String, ISSOSession> getAllLoginedSSOSessions() {
		// A new empty map is built on each call, so anything a caller puts into it is lost and the
		// next call sees an empty map again.
		return new HashMap<String, ISSOSession>();
	}

	@Override
	public Map<String, ISSOSession> getAllGuestSSOSessions() {
		return new HashMap<String, ISSOSession>();
	}

	@Override
	public Map<String, ISSOSession> getAllCoIndexSSOSessions() {
		return new HashMap<String, ISSOSession>();
	}

	@Override
	public Map<String, LoginInfo> getAllLoginInfos() {
		return new HashMap<String, LoginInfo>();
	}

	@Override
	public void start(IDSContext ctx) {
		return;
	}

	@Override
	public void stop() {
		return;
	}

	@Override
	public void removeGuestSSOSession(String ssoSessionId) {
		return;
	}

	@Override
	public void removeLoginInfo(String loginUserName) {
		return;
	}


	@Override
	public void start(IDSContext idsCtx, INoSqlClientWrapper noSqlClientWrapper) {
		// The NoSQL client is ignored, so neither start variant has to be called before the other
		// methods are used.
		return;
	}
	
	public void removeLoginedSSOSession(String ssoSessionId) {
		return ;
	}

	@Override
	public void removeCoSessionIndex(String coAppName, String coSessionId) {
		return ;
	}
	
	@Override
	public void removeCoSessionIndex(String key) {
		return ;
		
	}
}
