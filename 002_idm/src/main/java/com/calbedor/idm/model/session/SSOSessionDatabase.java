/*
 * Keeps all SSO session state of this node in four concurrent maps: guest sessions, logined
 * sessions, an index from application name plus co-session id to the owning SSO session, and
 * per-user login info listing that user's session ids. Each public mutating method runs a private
 * do* step and reports to the listener only when that step changed something. The
 * ISSOClusterSynchronizer methods run the same do* steps from message fields, without a callback.
 * Queries copy map values into lists and slice them, and expiry removes idle sessions through the
 * notifying timeout path.
 */
package com.calbedor.idm.model.session;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoSession;
import com.calbedor.idm.data.bo.LoginInfo;
import com.calbedor.idm.data.bo.SSOSession;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.ha.message.PasswordErrorMessage;
import com.calbedor.idm.ha.message.SessionAccessMessage;
import com.calbedor.idm.ha.message.SessionBindLoginMessage;
import com.calbedor.idm.ha.message.SessionCoBindMessage;
import com.calbedor.idm.ha.message.SessionCoLoginMessage;
import com.calbedor.idm.ha.message.SessionCoLogoutMessage;
import com.calbedor.idm.ha.message.SessionCoTimeoutMessage;
import com.calbedor.idm.ha.message.SessionLoginMessage;
import com.calbedor.idm.ha.message.SessionLogoutMessage;
import com.calbedor.idm.ha.message.SessionMessage;
import com.calbedor.idm.ha.message.SessionNewMessage;
import com.calbedor.idm.ha.message.SessionTimeoutMessage;
import com.calbedor.idm.ha.message.SessionUpdateMessage;
import com.calbedor.idm.ha.message.SyncSessionMessage;
import com.calbedor.idm.ha.message.VerifyCodeMessage;
import com.calbedor.idm.util.StringHelper;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 本机内存中的SSO会话库(未启用NoSQL缓存时使用). 本地的每次变更都回调监听者(由它通知集群);
 * 其它节点传来的变更经ISSOClusterSynchronizer应用, 不再回调.
 */
public class SSOSessionDatabase implements ISSOSessionDatabase, ISSOClusterSynchronizer {

	private static final Logger LOG = Logger.getLogger(SSOSessionDatabase.class);

	/**
	 * Sessions that are not logged in, keyed by SSO session id; doLogin moves an entry from here
	 * to loginedSessions.
	 */
	private final Map<String, ISSOSession> guestSessions = new ConcurrentHashMap<String, ISSOSession>();

	/**
	 * Logined sessions, keyed by SSO session id; getSession checks this table before
	 * guestSessions.
	 */
	private final Map<String, ISSOSession> loginedSessions = new ConcurrentHashMap<String, ISSOSession>();

	/** 协作应用会话索引: coAppName+coSessionId -> SSO会话 */
	private final Map<String, ISSOSession> coSessionIndexes = new ConcurrentHashMap<String, ISSOSession>();

	/** 登录用户名 -> 登录信息 */
	private final Map<String, LoginInfo> loginInfos = new ConcurrentHashMap<String, LoginInfo>();

	/**
	 * May be null; every callback site checks for that, so the store also works without cluster
	 * notification.
	 */
	private ISSODatabaseListener listener;

	public void setDbAccessor(IDBAccessor dbAccessor) {
		// 会话只存于本机内存, 不用数据库
	}

	public void setListener(ISSODatabaseListener listener) {
		this.listener = listener;
	}

	public void start() {
		LOG.info("SSOSessionDatabase started, sessions are kept in memory.");
	}

	/**
	 * Clears the tables without any callbacks, so peers keep their copies of these sessions.
	 */
	public void stop() {
		guestSessions.clear();
		loginedSessions.clear();
		coSessionIndexes.clear();
		loginInfos.clear();
	}

	private static String coKey(String coAppName, String coSessionId) {
		// Plain concatenation with no separator: app "app1" with session "s9" gives the key
		// "app1s9".
		return coAppName + coSessionId;
	}

	private static ISSOSession get(Map<String, ISSOSession> sessions, String ssoSessionId) {
		// ConcurrentHashMap.get throws on a null key, so a null id is answered with null here
		// instead.
		return ssoSessionId == null ? null : sessions.get(ssoSessionId);
	}

	/** 取start起至多max个; max为负时取到末尾 */
	private static <T> List<T> slice(List<T> all, int start, int max) {
		// Clamps start into 0..size: start -3 becomes 0, and start 15 on a list of 10 becomes 10,
		// which gives an empty result.
		int from = Math.min(Math.max(start, 0), all.size());
		// The long sum keeps from + max from overflowing int. With size 10, start 8 and max 5 the
		// end is min(13, 10) = 10, so 2 items come back; any negative max runs to the end.
		int to = max < 0 ? all.size() : (int) Math.min((long) from + max, all.size());
		// Copies the sublist so the result is not backed by the source list.
		return new ArrayList<T>(all.subList(from, to));
	}

	//============================================
	// 本节点的变更: 执行后通知监听器
	//============================================

	public ISSOSession createNew(String ssoSessionId, String clientIP) {
		// Reuses an existing session (logined or guest) with the same id and sends no second
		// onCreateNew for it.
		ISSOSession ssoSession = getSession(ssoSessionId);
		if (ssoSession == null) {
			ssoSession = doCreateNew(ssoSessionId, clientIP);
			if (listener != null)
				listener.onCreateNew(ssoSessionId, clientIP);
		}
		return ssoSession;
	}

	public boolean login(String ssoSessionId, String loginUserName, String loginUserSource, User user,
			String clientIP, int loginBy) {
		// user must be non-null because its nick name and language are read; a session missing
		// locally is created first, and true is returned whenever the call completes.
		doLogin(ssoSessionId, loginUserName, loginUserSource, user.getNickName(), user.getLanguage(), clientIP, loginBy);
		if (listener != null)
			listener.onLogin(ssoSessionId, loginUserName, clientIP, loginBy, loginUserSource);
		return true;
	}

	public boolean logout(String ssoSessionId) {
		// An unknown id returns false before any callback, so nothing is broadcast for it.
		if (!doRemove(ssoSessionId))
			return false;
		if (listener != null)
			listener.onLogout(ssoSessionId);
		return true;
	}

	public boolean timeout(String ssoSessionId) {
		if (!doRemove(ssoSessionId))
			return false;
		if (listener != null)
			listener.onTimeout(ssoSessionId);
		return true;
	}

	public void bindLogin(String ssoSessionId, String coAppName, String coSessionId, String coUserName) {
		// Notifies only when the logined session already holds that co-session and its user name
		// was set.
		if (doBindLogin(ssoSessionId, coAppName, coSessionId, coUserName) && listener != null)
			listener.onBindLogin(ssoSessionId, coAppName, coSessionId, coUserName);
	}

	public boolean coBind(String ssoSessionId, String coAppName, String coSessionId) {
		boolean done = doCoBind(ssoSessionId, coAppName, coSessionId);
		if (done && listener != null)
			listener.onCoBind(ssoSessionId, coAppName, coSessionId);
		return done;
	}

	public boolean coLogin(String ssoSessionId, String coAppName, String coSessionId, String coUserName) {
		boolean done = doCoLogin(ssoSessionId, coAppName, coSessionId, coUserName);
		if (done && listener != null)
			listener.onCoLogin(ssoSessionId, coAppName, coSessionId, coUserName);
		return done;
	}

	public boolean coLogout(String ssoSessionId, String coAppName, String coSessionId) {
		boolean done = doCoLogout(ssoSessionId, coAppName, coSessionId);
		if (done && listener != null)
			listener.onCoLogout(ssoSessionId, coAppName, coSessionId);
		return done;
	}

	public boolean coTimeout(String ssoSessionId, String coAppName, String coSessionId) {
		// Shares doCoLogout with coLogout, and only the callback differs; if this removes the last
		// co-session, the whole SSO session goes without a separate onTimeout.
		boolean done = doCoLogout(ssoSessionId, coAppName, coSessionId);
		if (done && listener != null)
			listener.onCoTimeout(ssoSessionId, coAppName, coSessionId);
		return done;
	}

	public void setVerifyCode(String ssoSessionId, String verifyCode) {
		// Looks in both tables; an unknown id is ignored and no callback is sent.
		ISSOSession ssoSession = getSession(ssoSessionId);
		if (ssoSession == null)
			return;
		ssoSession.setVerifyCode(verifyCode);
		if (listener != null)
			listener.onVerifyCode(ssoSessionId, verifyCode);
	}

	/** 按会话是否登录存入对应的表 */
	public void update(ISSOSession ssoSession) {
		// Puts the session into one table only and sends no callback; a null session is ignored.
		if (ssoSession != null)
			(ssoSession.isLogined() ? loginedSessions : guestSessions).put(ssoSession.getId(), ssoSession);
	}

	public void updateAccessedTime(String ssoSessionId) {
		ISSOSession ssoSession = getSession(ssoSessionId);
		if (ssoSession != null)
			ssoSession.access();
	}

	//============================================
	// 来自其他节点的变更: 只执行
	//============================================

	private ISSOSession session(SessionMessage message) {
		// The message's global id is looked up directly as a key of the local tables, logined
		// first, then guest.
		return getSession(message.getGSessionId());
	}

	public void createNew(SessionNewMessage message) {
		if (session(message) == null)
			doCreateNew(message.getGSessionId(), message.getClientIP());
	}

	public void login(SessionLoginMessage message) {
		// Passes a null language, so a remote login leaves the session's language as it was; the
		// nick name comes from the message.
		doLogin(message.getGSessionId(), message.getLoginUserName(), message.getLoginUserSource(),
				message.getNickName(), null, message.getClientIP(), message.getLoginBy());
	}

	public void logout(SessionLogoutMessage message) {
		// The return value is ignored: for a session this node never had, nothing changes.
		doRemove(message.getGSessionId());
	}

	public void timeout(SessionTimeoutMessage message) {
		doRemove(message.getGSessionId());
	}

	public void bindLogin(SessionBindLoginMessage message) {
		doBindLogin(message.getGSessionId(), message.getCoAppName(), message.getCoSessionId(), message.getCoUserName());
	}

	public void coBind(SessionCoBindMessage message) {
		doCoBind(message.getGSessionId(), message.getCoAppName(), message.getCoSessionId());
	}

	public void coLogin(SessionCoLoginMessage message) {
		doCoLogin(message.getGSessionId(), message.getCoAppName(), message.getCoSessionId(), message.getCoUserName());
	}

	public void coLogout(SessionCoLogoutMessage message) {
		doCoLogout(message.getGSessionId(), message.getCoAppName(), message.getCoSessionId());
	}

	public void coTimeout(SessionCoTimeoutMessage message) {
		doCoLogout(message.getGSessionId(), message.getCoAppName(), message.getCoSessionId());
	}

	public void setVerifyCode(VerifyCodeMessage message) {
		ISSOSession ssoSession = session(message);
		if (ssoSession != null)
			ssoSession.setVerifyCode(message.getVerifyCode());
	}

	public void setPasswordErrorTimes(PasswordErrorMessage message) {
		ISSOSession ssoSession = session(message);
		// The cast requires the stored session to be an SSOSession, which is the type doCreateNew
		// creates.
		if (ssoSession != null)
			((SSOSession) ssoSession).setPasswordErrorTimes(message.getErrorTimes());
	}

	public void update(SessionUpdateMessage message) {
		ISSOSession ssoSession = session(message);
		if (ssoSession != null)
			((SSOSession) ssoSession).setPasswordErrorTimes(message.getErrorTimes());
	}

	public void updateAccessedTime(SessionAccessMessage message) {
		updateAccessedTime(message.getGSessionId());
	}

	/** 新节点加入时收到的一批会话: 连同其协作应用会话索引和登录信息一并存入 */
	public void appendSyncReceived(SyncSessionMessage message) {
		ISSOSession[] ssoSessions = message.getCurrSessions();
		LOG.info("received " + ssoSessions.length + " sessions of " + message.getSyncSessionType() + ", batch "
				+ message.getCurrOrder() + " of total " + message.getTotal());
		for (ISSOSession ssoSession : ssoSessions) {
			// update files each session by its login state and replaces any entry with the same
			// id.
			update(ssoSession);
			// Rebuilds the index entries so that lookups by co-application session find the
			// received session.
			for (CoSession coSession : ssoSession.listCoSessionsAsArray())
				coSessionIndexes.put(coKey(coSession.getCoAppName(), coSession.getCoSessionId()), ssoSession);
			// Logined sessions are also registered under their user's login info; the cast
			// requires an SSOSession to read the nick name.
			if (ssoSession.isLogined())
				addLoginInfo(ssoSession.getLoginUserName(), ((SSOSession) ssoSession).getNickName(), ssoSession.getId());
		}
	}

	//============================================
	// 变更的具体执行
	//============================================

	private ISSOSession doCreateNew(String ssoSessionId, String clientIP) {
		// New sessions always start in the guest table.
		ISSOSession ssoSession = new SSOSession(ssoSessionId);
		ssoSession.setClientIP(clientIP);
		guestSessions.put(ssoSessionId, ssoSession);
		return ssoSession;
	}

	/** 会话(不存在时新建)转为已登录; 换了登录用户时从原用户的登录信息中去掉 */
	private void doLogin(String ssoSessionId, String loginUserName, String loginUserSource, String nickName,
			String language, String clientIP, int loginBy) {
		ISSOSession ssoSession = getSession(ssoSessionId);
		if (ssoSession == null)
			ssoSession = doCreateNew(ssoSessionId, clientIP);
		// When a logined session switches from user A to user B, A's login info first loses this
		// id and is dropped if this was A's last session.
		if (ssoSession.isLogined() && !ssoSession.getLoginUserName().equals(loginUserName))
			removeLoginInfo(ssoSession);
		ssoSession.setLoginUserName(loginUserName);
		ssoSession.setLoginUserSource(loginUserSource);
		ssoSession.setLoginBy(loginBy);
		// A null language keeps the current one; remote logins rely on this.
		if (language != null)
			ssoSession.setLanguage(language);
		// Moves the entry, so the id is listed as logined and no longer as guest.
		guestSessions.remove(ssoSessionId);
		loginedSessions.put(ssoSessionId, ssoSession);
		addLoginInfo(loginUserName, nickName, ssoSessionId);
	}

	private void addLoginInfo(String loginUserName, String nickName, String ssoSessionId) {
		LoginInfo loginInfo = loginInfos.get(loginUserName);
		// Creates the entry for a user's first session; the nick name is taken only at that point.
		if (loginInfo == null) {
			loginInfo = new LoginInfo(loginUserName, nickName);
			loginInfos.put(loginUserName, loginInfo);
		}
		loginInfo.addGlobalSessionId(ssoSessionId);
	}

	private void removeLoginInfo(ISSOSession ssoSession) {
		LoginInfo loginInfo = loginInfos.get(ssoSession.getLoginUserName());
		if (loginInfo == null)
			return;
		loginInfo.removeGlobalSessionId(ssoSession.getId());
		// Once the user has no session ids left, the entry is dropped and isUserLogin turns false.
		if (loginInfo.globalSessionCount() <= 0)
			loginInfos.remove(loginInfo.getUserName());
	}

	/** 删除会话及其全部协作应用会话索引 */
	private boolean doRemove(String ssoSessionId) {
		ISSOSession ssoSession = getSession(ssoSessionId);
		if (ssoSession == null)
			return false;
		// Index entries are removed first, read from the session's own co-session list, so lookups
		// by those co-sessions no longer reach it.
		for (CoSession coSession : ssoSession.listCoSessionsAsArray())
			coSessionIndexes.remove(coKey(coSession.getCoAppName(), coSession.getCoSessionId()));
		// isLogined picks which table holds the id; a logined session also leaves its user's login
		// info.
		if (ssoSession.isLogined()) {
			loginedSessions.remove(ssoSessionId);
			removeLoginInfo(ssoSession);
		} else {
			guestSessions.remove(ssoSessionId);
		}
		return true;
	}

	/** 只更新已有的协作应用会话的用户名 */
	private boolean doBindLogin(String ssoSessionId, String coAppName, String coSessionId, String coUserName) {
		ISSOSession ssoSession = getLoginedSession(ssoSessionId);
		// Only a logined session that already holds this co-session qualifies; otherwise nothing
		// changes and false is returned.
		CoSession coSession = ssoSession == null ? null : ssoSession.getCoSession(coAppName, coSessionId);
		if (coSession == null)
			return false;
		coSession.setCoUserName(coUserName);
		return true;
	}

	/** 协作应用会话以匿名方式绑定到匿名会话 */
	private boolean doCoBind(String ssoSessionId, String coAppName, String coSessionId) {
		ISSOSession ssoSession = getGuestSession(ssoSessionId);
		if (ssoSession == null) {
			// A missing or already logined session is logged and refused, because this path binds
			// only to guest sessions.
			LOG.warn("SSOSession not found: " + ssoSessionId + "! (coApp, coSess)=" + coAppName + ", " + coSessionId);
			return false;
		}
		// Guest co-sessions carry no user name yet; doBindLogin can set one later only after the
		// SSO session has become logined.
		ssoSession.addGuestCoSession(coAppName, coSessionId, null);
		coSessionIndexes.put(coKey(coAppName, coSessionId), ssoSession);
		return true;
	}

	/** 协作应用会话以登录方式关联到已登录会话 */
	private boolean doCoLogin(String ssoSessionId, String coAppName, String coSessionId, String coUserName) {
		ISSOSession ssoSession = getLoginedSession(ssoSessionId);
		if (ssoSession == null)
			return false;
		ssoSession.addLoginCoSession(coAppName, coSessionId, coUserName);
		// The index maps the co-session back to this SSO session; getSession(app, id) and
		// getCoSession read it.
		coSessionIndexes.put(coKey(coAppName, coSessionId), ssoSession);
		return true;
	}

	/** 去掉协作应用会话; 会话的最后一个协作应用会话去掉时会话也删除 */
	private boolean doCoLogout(String ssoSessionId, String coAppName, String coSessionId) {
		ISSOSession ssoSession = getSession(ssoSessionId);
		// Both the SSO session and this co-session must exist, so a repeated co-logout returns
		// false after the first.
		if (ssoSession == null || ssoSession.getCoSession(coAppName, coSessionId) == null)
			return false;
		coSessionIndexes.remove(coKey(coAppName, coSessionId));
		ssoSession.removeCoSession(coAppName, coSessionId);
		if (ssoSession.getCoSessionCount() == 0)
			doRemove(ssoSessionId);
		return true;
	}

	//============================================
	// 查询
	//============================================

	public ISSOSession getSession(String ssoSessionId) {
		ISSOSession ssoSession = get(loginedSessions, ssoSessionId);
		// Logined first, so an id present in both tables resolves to its logined entry.
		return ssoSession != null ? ssoSession : get(guestSessions, ssoSessionId);
	}

	public ISSOSession getSession(String coAppName, String coSessionId) {
		return coSessionIndexes.get(coKey(coAppName, coSessionId));
	}

	public ISSOSession getLoginedSession(String ssoSessionId) {
		return get(loginedSessions, ssoSessionId);
	}

	public ISSOSession getGuestSession(String ssoSessionId) {
		return get(guestSessions, ssoSessionId);
	}

	public ISSOSession findByGlobalId(String gSessionId) {
		// Looks only in loginedSessions, so a guest id returns null.
		return getLoginedSession(gSessionId);
	}

	public CoSession getCoSession(String coAppName, String coSessionId) {
		ISSOSession ssoSession = getSession(coAppName, coSessionId);
		return ssoSession == null ? null : ssoSession.getCoSession(coAppName, coSessionId);
	}

	public CoSession[] findCoSessions(ISSOSession ssoSession) {
		return ssoSession.listCoSessionsAsArray();
	}

	public CoSession[] findCoSessions(ISSOSession ssoSession, String excludeCoAppName, String excludeCoSessionId) {
		List<CoSession> result = new ArrayList<CoSession>();
		for (CoSession coSession : ssoSession.listCoSessionsAsArray()) {
			// A co-session is excluded only when both the app name and the co-session id match:
			// excluding (app1, s1) still keeps (app1, s2).
			if (!(coSession.getCoAppName().equals(excludeCoAppName) && coSession.getCoSessionId().equals(excludeCoSessionId)))
				result.add(coSession);
		}
		return result.toArray(new CoSession[result.size()]);
	}

	public boolean isLoginedSession(String ssoSessionId) {
		return getLoginedSession(ssoSessionId) != null;
	}

	public boolean isUserLogin(String userName) {
		return userName != null && loginInfos.containsKey(userName);
	}

	public ISSOSession[] findAllGuestSessions() {
		return guestSessions.values().toArray(new ISSOSession[0]);
	}

	public ISSOSession[] findAllLoginedSessions() {
		return loginedSessions.values().toArray(new ISSOSession[0]);
	}

	public LoginInfo[] findAllLoginInfos() {
		return loginInfos.values().toArray(new LoginInfo[0]);
	}

	/** 匿名会话中从startPos起的至多maxResult个 */
	public ISSOSession[] guestSSOSessionsToArray(int startPos, int maxResult) {
		return slice(new ArrayList<ISSOSession>(guestSessions.values()), startPos, maxResult).toArray(new ISSOSession[0]);
	}

	/** 已登录会话中从startPos起的至多maxResult个 */
	public ISSOSession[] loginedSSOSessionsToArray(int startPos, int maxResult) {
		return slice(new ArrayList<ISSOSession>(loginedSessions.values()), startPos, maxResult).toArray(new ISSOSession[0]);
	}

	public PagedList findGuestSessions(int currPage, int pageSize) {
		// Converts the page number to an offset: currPage 2 with pageSize 20 starts at 40; the
		// page number, not the offset, goes into the result.
		return page(guestSessions, null, null, null, null, currPage * pageSize, pageSize, currPage);
	}

	public PagedList findGuestSessions(String gSessionId, String remoteAddress, String coAppName, int startPos, int maxResult) {
		// Offset-based variant; startPos also fills the result's page field.
		return page(guestSessions, null, gSessionId, remoteAddress, coAppName, startPos, maxResult, startPos);
	}

	public PagedList findLoginedSessions(String loginUserName, String gSessionId, String remoteAddress, String coAppName,
			int startPos, int maxResult) {
		return page(loginedSessions, loginUserName, gSessionId, remoteAddress, coAppName, startPos, maxResult, startPos);
	}

	public PagedList findSSOSessions(String loginUserName, String gSessionId, String remoteAddress, String coAppName,
			int currPage, int pageSize) {
		return page(loginedSessions, loginUserName, gSessionId, remoteAddress, coAppName, currPage * pageSize, pageSize,
				currPage);
	}

	/** 空的条件不参与过滤; 总数为全部符合条件的会话数 */
	private static PagedList page(Map<String, ISSOSession> sessions, String loginUserName, String gSessionId,
			String remoteAddress, String coAppName, int startPos, int maxResult, int currPage) {
		List<ISSOSession> matched = new ArrayList<ISSOSession>();
		for (ISSOSession ssoSession : sessions.values()) {
			// Each criterion that StringHelper.isEmpty treats as empty matches everything, so
			// setting only remoteAddress filters by client IP alone.
			if ((StringHelper.isEmpty(loginUserName) || loginUserName.equals(ssoSession.getLoginUserName()))
					&& (StringHelper.isEmpty(gSessionId) || gSessionId.equals(ssoSession.getId()))
					&& (StringHelper.isEmpty(remoteAddress) || remoteAddress.equals(ssoSession.getClientIP()))
					&& (StringHelper.isEmpty(coAppName) || ssoSession.containsCoApp(coAppName)))
				matched.add(ssoSession);
		}
		// The total counts all matches, while only the sliced window is returned.
		return new PagedList(currPage, maxResult, matched.size(), slice(matched, startPos, maxResult));
	}

	public PagedList pagedLoginInfos(String coAppName, int startPos, int maxResult) {
		List<LoginInfo> matched = new ArrayList<LoginInfo>();
		for (LoginInfo loginInfo : loginInfos.values()) {
			// When a co-application is given, a user qualifies if any of the user's logined
			// sessions contains that application.
			if (StringHelper.isEmpty(coAppName) || usedCoApp(loginInfo.getUserName(), coAppName))
				matched.add(loginInfo);
		}
		return new PagedList(startPos, maxResult, matched.size(), slice(matched, startPos, maxResult));
	}

	private boolean usedCoApp(String userName, String coAppName) {
		for (Object ssoSession : listLoginedSessions(userName)) {
			if (((ISSOSession) ssoSession).containsCoApp(coAppName))
				return true;
		}
		return false;
	}

	public Collection listLoginedSessions(int startPos, int maxResult) {
		return slice(new ArrayList<ISSOSession>(loginedSessions.values()), startPos, maxResult);
	}

	public List listLoginedSessions(String loginUserName) {
		// Returns the shared immutable Collections.EMPTY_LIST for an unknown or null user, so
		// callers must not add to the result.
		LoginInfo loginInfo = loginUserName == null ? null : loginInfos.get(loginUserName);
		if (loginInfo == null)
			return Collections.EMPTY_LIST;
		List<ISSOSession> result = new ArrayList<ISSOSession>();
		for (Iterator iter = loginInfo.listGlobalSessionId(); iter.hasNext();) {
			// Ids whose session is no longer logined on this node are left out.
			ISSOSession ssoSession = getLoginedSession((String) iter.next());
			if (ssoSession != null)
				result.add(ssoSession);
		}
		return result;
	}

	public int currentSSOSessionCount(String userName) {
		// Counts only ids that still resolve, so the result can be lower than the login info's own
		// count.
		return listLoginedSessions(userName).size();
	}

	public Set findAppNamesByUser(String userName) {
		Set result = new HashSet();
		for (Object ssoSession : listLoginedSessions(userName))
			result.addAll(((ISSOSession) ssoSession).listLoginCoAppNames());
		return result;
	}

	public int totalGuestSessions() {
		return guestSessions.size();
	}

	public int totalSSOSessions() {
		return loginedSessions.size();
	}

	public int totalLoginInfos() {
		return loginInfos.size();
	}

	public int totalKnownAppSessions() {
		return coSessionIndexes.size();
	}

	//============================================
	// 过期清理与维护
	//============================================

	public void processExpiresGuest(long maxAge) {
		expire(guestSessions, maxAge);
	}

	public void processExpiresLogin(long maxAge) {
		expire(loginedSessions, maxAge);
	}

	/** 闲置超过maxAge毫秒的会话按超时删除 */
	private void expire(Map<String, ISSOSession> sessions, long maxAge) {
		// Cut-off timestamp: at now = 1,000,000 ms with maxAge 300,000 the cut-off is 700,000, so
		// a session last accessed at 650,000 is removed and one accessed at 720,000 stays.
		long oldest = System.currentTimeMillis() - maxAge;
		// ConcurrentHashMap iterators tolerate the removals that timeout makes during this loop.
		for (ISSOSession ssoSession : sessions.values()) {
			// Goes through the public timeout, so each expiry also fires onTimeout; the cast
			// requires stored sessions to be SSOSession.
			if (((SSOSession) ssoSession).getLastAccessedTime() < oldest)
				timeout(ssoSession.getId());
		}
	}

	public void processLoginInfos() {
		for (LoginInfo loginInfo : loginInfos.values()) {
			// Drops info entries with no session ids left; removing while iterating is allowed on
			// ConcurrentHashMap.
			if (loginInfo.globalSessionCount() <= 0)
				loginInfos.remove(loginInfo.getUserName());
		}
	}

	public void dump(PrintStream out) {
		out.println("[[Guest SSOSessions:");
		for (ISSOSession ssoSession : guestSessions.values())
			ssoSession.dump(out);
		out.println("]]");
		out.println("[[Logined SSOSessions:");
		for (ISSOSession ssoSession : loginedSessions.values())
			ssoSession.dump(out);
		out.println("]]");
	}

	/** 会话在本机内存中, 没有缓存服务器 */
	public List getCachedServers() {
		return Collections.EMPTY_LIST;
	}

	public void reloadCachedServers() {
		// 没有缓存服务器可重新载入
	}

	/** 会话在本机内存中, 没有本地缓存器 */
	public ILocalCacher getLocalCacher() {
		return null;
	}
}
