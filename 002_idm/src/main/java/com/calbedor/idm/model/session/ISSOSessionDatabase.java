/*
 * Declares the SSO session store: lifecycle transitions (create, login, logout, timeout),
 * attaching and detaching co-application sessions, lookups and paged searches for administration,
 * and periodic expiry. The mutating methods are the local entry points whose changes are reported
 * to the registered listener; SSOSessionDatabase is the in-memory implementation.
 */
package com.calbedor.idm.model.session;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoSession;
import com.calbedor.idm.data.bo.LoginInfo;
import com.calbedor.idm.data.bo.User;

import java.io.PrintStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * SSO会话库: 匿名会话、已登录会话、协作应用会话的索引和用户的登录信息.
 */
public interface ISSOSessionDatabase {

	void setDbAccessor(IDBAccessor dbAccessor);

	/** 注册变更监听者, 每次本地变更都会回调它 */
	void setListener(ISSODatabaseListener listener);

	/**
	 * SSOSessionDatabase only logs here, and its stop clears every table without notifying the
	 * listener.
	 */
	void start();

	void stop();

	/** 新建匿名会话, 已存在时沿用 */
	ISSOSession createNew(String ssoSessionId, String clientIP);

	/** 会话转为已登录 */
	boolean login(String ssoSessionId, String loginUserName, String loginUserSource, User user, String clientIP,
			int loginBy);

	/**
	 * In SSOSessionDatabase, logout and timeout return false for an unknown id and send no
	 * notification in that case; they differ only in which listener callback fires.
	 */
	boolean logout(String ssoSessionId);

	boolean timeout(String ssoSessionId);

	void bindLogin(String ssoSessionId, String coAppName, String coSessionId, String coUserName);

	/**
	 * In SSOSessionDatabase, coBind needs a guest session and coLogin needs a logined one; each
	 * returns false otherwise.
	 */
	boolean coBind(String ssoSessionId, String coAppName, String coSessionId);

	boolean coLogin(String ssoSessionId, String coAppName, String coSessionId, String coUserName);

	boolean coLogout(String ssoSessionId, String coAppName, String coSessionId);

	boolean coTimeout(String ssoSessionId, String coAppName, String coSessionId);

	/**
	 * In SSOSessionDatabase this files the session in the table that matches its current login
	 * state and notifies nobody.
	 */
	void update(ISSOSession ssoSession);

	void updateAccessedTime(String ssoSessionId);

	void setVerifyCode(String ssoSessionId, String verifyCode);

	/** 已登录或匿名会话 */
	ISSOSession getSession(String ssoSessionId);

	/** 协作应用会话所属的SSO会话 */
	ISSOSession getSession(String coAppName, String coSessionId);

	ISSOSession getLoginedSession(String ssoSessionId);

	ISSOSession getGuestSession(String ssoSessionId);

	/**
	 * SSOSessionDatabase searches only the logined sessions here.
	 */
	ISSOSession findByGlobalId(String gSessionId);

	CoSession getCoSession(String coAppName, String coSessionId);

	CoSession[] findCoSessions(ISSOSession ssoSession);

	/** 除去指定协作应用会话以外的协作应用会话 */
	CoSession[] findCoSessions(ISSOSession ssoSession, String excludeCoAppName, String excludeCoSessionId);

	boolean isLoginedSession(String ssoSessionId);

	boolean isUserLogin(String userName);

	ISSOSession[] findAllGuestSessions();

	ISSOSession[] findAllLoginedSessions();

	LoginInfo[] findAllLoginInfos();

	/**
	 * This is the page-number form: SSOSessionDatabase starts at currPage * pageSize, so page 0
	 * with size 20 covers positions 0 to 19.
	 */
	PagedList findGuestSessions(int currPage, int pageSize);

	PagedList findGuestSessions(String gSessionId, String remoteAddress, String coAppName, int startPos, int maxResult);

	PagedList findLoginedSessions(String loginUserName, String gSessionId, String remoteAddress, String coAppName,
			int startPos, int maxResult);

	PagedList findSSOSessions(String loginUserName, String gSessionId, String remoteAddress, String coAppName,
			int currPage, int pageSize);

	/** 已登录用户的登录信息; coAppName不为空时只取登录过该应用的 */
	PagedList pagedLoginInfos(String coAppName, int startPos, int maxResult);

	/** maxResult为-1时不分页 */
	Collection listLoginedSessions(int startPos, int maxResult);

	/** 某登录用户的已登录会话 */
	List listLoginedSessions(String loginUserName);

	/**
	 * In SSOSessionDatabase this counts only the user's session ids that still resolve to logined
	 * sessions.
	 */
	int currentSSOSessionCount(String userName);

	/** 某登录用户登录过的应用名 */
	Set findAppNamesByUser(String userName);

	int totalGuestSessions();

	int totalSSOSessions();

	int totalLoginInfos();

	int totalKnownAppSessions();

	/** 清除闲置超过maxAge毫秒的匿名会话 */
	void processExpiresGuest(long maxAge);

	/** 清除闲置超过maxAge毫秒的已登录会话 */
	void processExpiresLogin(long maxAge);

	/** 清除已没有会话的登录信息 */
	void processLoginInfos();

	void dump(PrintStream out);

	/** 缓存服务器(NoSQL)列表; 会话在本机内存时为空 */
	List getCachedServers();

	void reloadCachedServers();

	ILocalCacher getLocalCacher();
}
