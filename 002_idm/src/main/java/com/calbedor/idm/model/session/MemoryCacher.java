/*
 * Keeps single sign-on state in this process's memory in four Hashtables. They hold login
 * information by user name, guest sessions by session id, logged-in sessions by session id, and
 * sessions by a key joined from application name and co-session id. Each set, get and remove call
 * reaches its table through the matching getAll method, which returns the live table, so callers
 * of getAll see and change the cache directly. Hashtable makes each single put, get or remove
 * synchronized. Nothing expires, and start and stop do nothing.
 */
package com.calbedor.idm.model.session;

import com.calbedor.idm.data.bo.LoginInfo;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.nosql.INoSqlClientWrapper;
import com.calbedor.idm.util.StringHelper;

import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 缓存在当前服务的内存
 *
 */
public class MemoryCacher implements ILocalCacher {
	private final static Logger logger = Logger.getLogger(MemoryCacher.class);

	public MemoryCacher() {
	}

	/**
	 * Hashtable throws NullPointerException on null keys or values, so every key and value stored
	 * in these four maps must be non-null.
	 */
	protected Map<String, LoginInfo> loginInfos = new Hashtable<String, LoginInfo>(); // 账号信息Cache

	protected Map<String, ISSOSession> coSessionIndexs = new Hashtable<String, ISSOSession>();


	protected Map<String, ISSOSession> loginedSSOSessions = new Hashtable<String, ISSOSession>();


	protected Map<String, ISSOSession> anonySSOSessions = new Hashtable<String, ISSOSession>();// 匿名用户Map
	/**
	 * Joins the two parts with no separator, so application "appX" and session "42" give "appX42".
	 * A null part is appended as the text "null".
	 */
	private String coSessionKey(String coAppName, String coSessionId) {
		StringBuilder key = new StringBuilder();
		key.append(coAppName).append(coSessionId);
		return key.toString();
	}

	public void start(IDSContext idsCtx) {
		return;
	}

	
	public void stop() {
		return ;
	}
	
	

	////////////////////////////////////////////////////////////////////////// [开始]setXXX ////////////////////////////////////////////////////////////////////////////
	public void setGuestSSOSession(String ssoSessionId, ISSOSession ret) {
		// The whole table is logged before and after the change only when debug is on, because
		// building the message calls toString on every entry.
		if (logger.isDebugEnabled()) {
			logger.debug("begin to set ssoSessison [" + ret
					+ "] by key [" + ssoSessionId
					+ "]. original guestSSOSessions in cache [" + getAllGuestSSOSessions() + "].");
		}
		// Replaces any session already stored under the same id, and a null id or session makes
		// the Hashtable throw.
		getAllGuestSSOSessions().put(ssoSessionId, ret);
		if (logger.isDebugEnabled()) {
			logger.debug("succeed to set ssoSessison [" + ret
					+ "] by key [" + ssoSessionId + "] to cache [" + getAllGuestSSOSessions()
					+ "].");
		}
		return ;
	}

	public void setCoSessionIndex(String coSessionKey, ISSOSession ssoSession) {
		if (logger.isDebugEnabled()) {
			logger.debug("begin to set ssoSessison [" + ssoSession
					+ "] by key [" + coSessionKey
					+ "]. original CoIndexSSOSessions in cache [" + getAllCoIndexSSOSessions() + "].");
		}
		// The key is stored as given, so getSession and the two-argument removeCoSessionIndex find
		// it only if the caller built it the way coSessionKey does.
		getAllCoIndexSSOSessions().put(coSessionKey, ssoSession);
		if (logger.isDebugEnabled()) {
			logger.debug("succeed to set ssoSessison [" + ssoSession
					+ "] by key [" + coSessionKey + "] to cache [" + getAllCoIndexSSOSessions()
					+ "].");
		}
		return ;
	}

	public void setLoginedSSOSession(ISSOSession ssoSession) {
		if (logger.isDebugEnabled()) {
			logger.debug("begin to set ssoSessison [" + ssoSession
					+ "] . original LoginedSSOSessions in cache [" + getAllLoginedSSOSessions() + "].");
		}
		// The key comes from the session itself, so the session must be non-null and getId must
		// return a non-null id.
		getAllLoginedSSOSessions().put(ssoSession.getId(), ssoSession);
		if (logger.isDebugEnabled()) {
			logger.debug("succeed to set ssoSessison [" + ssoSession
					+ "] by key [" + ssoSession.getId() + "] to cache [" + getAllLoginedSSOSessions()
					+ "].");
		}
		return ;
	}

	public void setLoginInfo(LoginInfo loginInfo) {
		// A null info or an empty user name is logged as an error and skipped, since the user name
		// is the table key.
		if(loginInfo == null){
			logger.error("loginInfo is null, can not cached it");
			return ;
		}if(StringHelper.isEmpty(loginInfo.getUserName())){
			logger.error("get logined userName[" + loginInfo.getUserName() + "] is empty by loginInfo[" + loginInfo + "], can not cached it");
			return ;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("begin to set loginInfo [" + loginInfo
					+ "] . original loginInfo in cache [" + getAllLoginInfos() + "].");
		}
		getAllLoginInfos().put(loginInfo.getUserName(), loginInfo);

		if (logger.isDebugEnabled()) {
			logger.debug("succeed to set loginInfo [" + loginInfo
					+ "] by key [" + loginInfo.getUserName() + "] to cache [" + getAllLoginInfos()
					+ "].");
		}
		return ;
	}
	////////////////////////////////////////////////////////////////////////// [结束]setXXX ////////////////////////////////////////////////////////////////////////////

	
	
	/////////////////////////////////////////// [开始]getXXX ////////////////////////////////////////////////////////////////////////////
	public ISSOSession getLoginedSession(String ssoSessionId) {
		// An empty id counts as a miss and returns null without a lookup.
		if (StringHelper.isEmpty(ssoSessionId)) {
			return null;
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("get ssoSession  by key [" + ssoSessionId
					+ "] from cache [" + getAllLoginedSSOSessions() + "].");
		}
		return getAllLoginedSSOSessions().get(ssoSessionId);
	}
	public ISSOSession getGuestSession(String ssoSessionId) {
		if (logger.isDebugEnabled()) {
			logger.debug("get ssoSession  by key [" + ssoSessionId
					+ "] from cache [" + getAllGuestSSOSessions() + "].");
		}
		// There is no empty check here, so the id must be non-null, because Hashtable.get throws
		// NullPointerException on a null key.
		return getAllGuestSSOSessions().get(ssoSessionId);
	}
	public ISSOSession getSession(String coAppName, String coSessionId) {

		if (logger.isDebugEnabled()) {
			logger.debug("get ssoSession  by key [" + coSessionKey(coAppName, coSessionId)
					+ "] from cache [" + getAllCoIndexSSOSessions() + "].");
		}
		// The key is rebuilt by coSessionKey and matches what setCoSessionIndex stored only when
		// the caller joined it the same way.
		return getAllCoIndexSSOSessions().get(coSessionKey(coAppName, coSessionId));
	}
	public LoginInfo getLoginInfo(String loginUserName) {
		if (logger.isDebugEnabled()) {
			logger.debug("get loginUserName  by key [" + loginUserName
					+ "] from cache [" + getAllLoginInfos() + "].");
		}
		return getAllLoginInfos().get(loginUserName);
	}
	/////////////////////////////////////////// [结束]getXXX ////////////////////////////////////////////////////////////////////////////
	public void removeGuestSSOSession(String ssoSessionId) {
		// Removing an id that is not present changes nothing, and the debug message reports
		// success either way.
		getAllGuestSSOSessions().remove(ssoSessionId);
		
		if (logger.isDebugEnabled()) {
			logger.debug("removeGuestSSOSessionLocal"
					+ " by ssoSessionId[" + ssoSessionId + "]" + " successfully!");
		}
		return ;
	}

	public void removeLoginInfo(String loginUserName) {
		getAllLoginInfos().remove(loginUserName); // remove the cache

		if (logger.isDebugEnabled()) {
			logger.debug("remove loginInfo"
					+ " by loginUserName[" + loginUserName + "]"
					+ " successfully!");
		}
		return ;
	}

	public void removeLoginedSSOSession(String ssoSessionId) {
		getAllLoginedSSOSessions().remove(ssoSessionId);
		
		if (logger.isDebugEnabled()) {
			logger.debug("removeLoginedSSOSessionFromLocal"
					+ " by ssoSessionId[" + ssoSessionId + "]"
					+ " successfully!");
		}
		return ;
	}
	


	
	public void removeCoSessionIndex(String coAppName, String coSessionId) {
		// Removes the entry under the joined key, so it pairs with entries whose key was built
		// like coSessionKey.
		getAllCoIndexSSOSessions().remove(coSessionKey(coAppName, coSessionId));
		
		if (logger.isDebugEnabled()) {
			logger.debug("removeCoSessionIndexFromLocal"
					+ " by coSessionKey(coAppName, coSessionId)[" + coSessionKey(coAppName, coSessionId) + "]"
					+ " successfully!");
		}
		return ;
	}
	public void removeCoSessionIndex(String key) {
		// Uses the key exactly as given, matching the form that was passed to setCoSessionIndex.
		getAllCoIndexSSOSessions().remove(key);
		
		if (logger.isDebugEnabled()) {
			logger.debug("removeCoSessionIndexFromLocal"
					+ " by key[" + key + "]"
					+ " successfully!");
		}
		return ;
	}

	
	public Map<String, ISSOSession> getAllLoginedSSOSessions() {
		if (logger.isDebugEnabled()) {
			logger.debug("getAllLoginedSSOSessionsFromLocal [" + loginedSSOSessions + "]");
		}
		// Returns the field itself, so the set and remove methods that go through this getter
		// change the cache, and so can any other caller.
		return loginedSSOSessions;
	}
	
	public Map<String, ISSOSession> getAllGuestSSOSessions() {
		if (logger.isDebugEnabled()) {
			logger.debug("anonySSOSessions [" + anonySSOSessions + "]");
		}
		return anonySSOSessions;
	}
	
	public Map<String, ISSOSession> getAllCoIndexSSOSessions() {
		if (logger.isDebugEnabled()) {
			logger.debug("coSessionIndexs [" + coSessionIndexs + "]");
		}
		return coSessionIndexs;
	}
	
	public Map<String, LoginInfo> getAllLoginInfos() {
		if (logger.isDebugEnabled()) {
			logger.debug("loginInfos [" + loginInfos + "]");
		}
		return loginInfos;
	}

	@Override
	public void start(IDSContext idsCtx, INoSqlClientWrapper sqlClient) {
		// Ignores the NoSQL client, since this cache uses only its in-memory tables.
		return ;
	}
}
