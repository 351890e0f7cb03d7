/*
 * Picks a session store once at construction, based on the NoSQL-cache flag, and layers lookups,
 * counts, login, co-app login, bind and logout, and full logout on top of it. Most methods
 * delegate straight to sessionDatabase. start() must run before use: it hands the store the DB
 * accessor, starts it, and launches a daemon thread. That thread purges idle guest and logged-in
 * sessions every minute and processes login infos. stop() interrupts the thread and stops the
 * store. Logout reads the session before removing it, so each co-app session can then be told over
 * HTTP.
 */
package com.calbedor.idm.model.session;

import com.calbedor.idm.GlobalConfigMgr;
import com.calbedor.idm.common.IConfig;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CoSession;
import com.calbedor.idm.data.bo.LoginInfo;
import com.calbedor.idm.data.bo.SSOSession;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.http.IDSWrapper;
import com.calbedor.idm.http.Response;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.coapp.impl.CoAppNotifyInfo;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * SSO会话管理的基类: 按配置选用会话库(本机内存或NoSQL缓存), 定时清除闲置超时的会话,
 * 并在会话库之上提供登录、协作应用登录/绑定/注销等操作.
 */
public abstract class SSOSessionManager implements ISSOSessionManager {

	private static final Logger LOG = Logger.getLogger(SSOSessionManager.class);

	/** 是否把会话存于NoSQL缓存(CachedSSOSessionDatabaseV2) */
	private static final String CFGKEY_NOSQL_CACHED = "sys.sso.ssosession.database_nosql_cached";

	/** 清除超时会话的间隔(毫秒) */
	private static final long EXPIRE_CHECK_INTERVAL = 60 * 1000L;

	protected IDSContext idsCtx;

	protected ISSOSessionDatabase sessionDatabase;

	protected GlobalConfigMgr globalConfigMgr;

	private Thread expireThread;

	public SSOSessionManager(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
		this.globalConfigMgr = idsCtx.getGlobalConfigMgr();
		this.sessionDatabase = shouldUseSessionDatabaseV2(globalConfigMgr.getLocalConfigMgr())
				? new CachedSSOSessionDatabaseV2(idsCtx) : new SSOSessionDatabase();
		LOG.info("SSO session database: " + sessionDatabase.getClass().getName());
	}

	/** 本地配置中有该项时以它为准, 否则取全局配置; 默认不用NoSQL缓存 */
	public boolean shouldUseSessionDatabaseV2(IConfig localConfig) {
		// The global value only serves as the default for the local lookup. For example, local
		// unset and global true gives the cached V2 store; local false beats global true.
		return localConfig.getConfigAsBool(CFGKEY_NOSQL_CACHED,
				globalConfigMgr.getConfigValueAsBool(CFGKEY_NOSQL_CACHED, false));
	}

	/** 应用其它节点传来的会话变更的同步器; 没有时为null */
	public abstract ISSOClusterSynchronizer getSSOClusterSynchronizer();

	/** 启动会话库 */
	public void prepareSessionEnvironment() {
		// The accessor is set before start() so the store already has it when it starts.
		sessionDatabase.setDbAccessor(idsCtx.getDbAccessor());
		sessionDatabase.start();
	}

	public void start() {
		prepareSessionEnvironment();
		// Each loop sleeps before it sweeps, so the first purge happens one minute after start(),
		// not at once.
		expireThread = new Thread("TRSIDS.SSOSessionExpireChecker") {
			public void run() {
				while (!isInterrupted()) {
					try {
						Thread.sleep(EXPIRE_CHECK_INTERVAL);
					} catch (InterruptedException e) {
						// An interrupt during sleep ends the thread. The loop test catches an
						// interrupt flag that is already set when the next iteration begins.
						return;
					}
					try {
						sessionDatabase.processExpiresGuest(guestMaxAge());
						sessionDatabase.processExpiresLogin(loginedMaxAge());
						sessionDatabase.processLoginInfos();
					} catch (RuntimeException e) {
						// Only RuntimeExceptions are caught, so a failed sweep is logged and
						// retried next minute. An Error would still end the thread.
						LOG.error("fail to clean expired SSOSessions", e);
					}
				}
			}
		};
		// As a daemon thread it never keeps the JVM alive.
		expireThread.setDaemon(true);
		expireThread.start();
	}

	public void stop() {
		if (expireThread != null) {
			expireThread.interrupt();
			// Clearing the field makes a second stop() skip the interrupt. sessionDatabase.stop()
			// still runs each time, even if start() was never called.
			expireThread = null;
		}
		sessionDatabase.stop();
	}

	/** 匿名会话的最长闲置时间(毫秒), 配置单位为分钟 */
	private long guestMaxAge() {
		// The config value is in minutes; the default 30 gives 30 * 60 * 1000 = 1,800,000 ms.
		return globalConfigMgr.getConfigValueAsInt("sys.ssoSession.guest.timeoutInterval", 30) * 60 * 1000L;
	}

	/** 已登录会话的最长闲置时间(毫秒), 配置单位为分钟 */
	private long loginedMaxAge() {
		// The default 720 minutes is 12 hours, which is 43,200,000 ms.
		return globalConfigMgr.getConfigValueAsInt("sys.ssoSession.logined.timeoutInterval", 720) * 60 * 1000L;
	}

	public ISSOSessionDatabase getSessionDatabase() {
		return sessionDatabase;
	}

	//============================================
	// 查找
	//============================================

	public ISSOSession getSession(String ssoSessionId) {
		return sessionDatabase.getSession(ssoSessionId);
	}

	public ISSOSession findSSOSession(String ssoSessionId) {
		return getSession(ssoSessionId);
	}

	public ISSOSession findSSOSession(String coAppName, String coSessionId) {
		return sessionDatabase.getSession(coAppName, coSessionId);
	}

	public ISSOSession findByGlobalId(String gSessionId) {
		return sessionDatabase.findByGlobalId(gSessionId);
	}

	/** 协作应用会话所属的SSO会话的标识, 没有时为null */
	public String getGSessionId(String coAppName, String coSessionId) {
		ISSOSession ssoSession = findSSOSession(coAppName, coSessionId);
		return ssoSession == null ? null : ssoSession.getId();
	}

	public ISSOSession getSSOSession(HttpServletRequest request, HttpServletResponse response) {
		return getSSOSession(request, response, true);
	}

	/** 当前请求(Cookie)的SSO会话; 不存在且create为true时新建 */
	public ISSOSession getSSOSession(HttpServletRequest request, HttpServletResponse response, boolean create) {
		return idsCtx.getServer().getSSOSession(request, response, create);
	}

	public ISSOSession createNew(String ssoSessionId, String clientIP) {
		return sessionDatabase.createNew(ssoSessionId, clientIP);
	}

	public boolean isLoginedSession(String ssoSessionId) {
		return sessionDatabase.isLoginedSession(ssoSessionId);
	}

	public boolean isUserLogin(String userName) {
		return sessionDatabase.isUserLogin(userName);
	}

	/** 已登录的用户(User), 可限于登录过某协作应用的 */
	public PagedList findLoginedUsers(CoApp coApp, int startPos, int maxResult) throws IdMException {
		// A null coApp passes a null app name, which asks for login infos across all apps.
		PagedList loginInfos = sessionDatabase.pagedLoginInfos(coApp == null ? null : coApp.getCoAppName(), startPos,
				maxResult);
		List users = new ArrayList();
		for (Object loginInfo : loginInfos.getItems()) {
			// Login infos whose user name matches no User are dropped. A page can then hold fewer
			// than maxResult users, while the total still counts the login infos.
			User user = idsCtx.getDbAccessor().findObj(User.class, "userName", ((LoginInfo) loginInfo).getUserName());
			if (user != null)
				users.add(user);
		}
		return new PagedList(startPos, maxResult, loginInfos.getItemTotal(), users);
	}

	public int totalGuestSessions() {
		return sessionDatabase.totalGuestSessions();
	}

	/** 已登录会话数 */
	public int totalSSOSessions() {
		return sessionDatabase.totalSSOSessions();
	}

	/** 匿名和已登录会话的总数 */
	public int totalAllSSOSessions() {
		return sessionDatabase.totalGuestSessions() + sessionDatabase.totalSSOSessions();
	}

	/** 会话的失效时刻(毫秒): 最后访问时刻加最长闲置时间; 会话不存在时为0 */
	public long caculateSSOSessionValidTime(String ssoSessionId) {
		ISSOSession ssoSession = getSession(ssoSessionId);
		if (ssoSession == null)
			return 0;
		// The cast requires the store to return SSOSession instances. Example: a logged-in session
		// last accessed at T expires at T + 43,200,000 with the default timeout.
		return ((SSOSession) ssoSession).getLastAccessedTime()
				+ (ssoSession.isLogined() ? loginedMaxAge() : guestMaxAge());
	}

	//============================================
	// 变更
	//============================================

	public void updateLastAcess(String ssoSessionId) {
		sessionDatabase.updateAccessedTime(ssoSessionId);
	}

	public void setVerifyCode(String ssoSessionId, String verifyCode) {
		sessionDatabase.setVerifyCode(ssoSessionId, verifyCode);
	}

	public String getVerifyCode(String ssoSessionId) {
		ISSOSession ssoSession = getSession(ssoSessionId);
		return ssoSession == null ? null : ((SSOSession) ssoSession).getVerifyCode();
	}

	public void setPasswordErrorTimes(String ssoSessionId, int passwordErrorTimes) {
		ISSOSession ssoSession = getSession(ssoSessionId);
		if (ssoSession == null)
			return;
		((SSOSession) ssoSession).setPasswordErrorTimes(passwordErrorTimes);
		// The counter is changed on the fetched object and then passed to update() so the store
		// records it. An unknown session id is silently ignored.
		sessionDatabase.update(ssoSession);
	}

	/** 会话登录IDS(已通过认证的用户) */
	public boolean loginIDS(String ssoSessionId, String userName, String clientIP, String sourceName, User user) {
		return sessionDatabase.login(ssoSessionId, userName, sourceName, user, clientIP, 0);
	}

	/** 已信任的用户不经密码登录IDS, 并登录协作应用; 用户不存在时返回false */
	public boolean loginNoPassword(String ssoSessionId, String coAppName, String coSessionId, String userName,
			String clientIP) throws IdMException {
		User user = idsCtx.getDbAccessor().findObj(User.class, "userName", userName);
		if (user == null) {
			LOG.warn("user[" + userName + "] not found, ssoSession[" + ssoSessionId + "] not logined.");
			return false;
		}
		// The result of loginIDS is ignored; the return value comes only from coLogin.
		loginIDS(ssoSessionId, userName, clientIP, user.getSourceName(), user);
		return coLogin(coAppName, coSessionId, ssoSessionId);
	}

	/** 协作应用会话以登录方式关联到已登录的SSO会话; SSO会话未登录时返回false */
	public boolean coLogin(String coAppName, String coSessionId, String ssoSessionId) throws IdMException {
		// An unregistered app name fails with a 404 IdMException before the store is touched.
		if (idsCtx.getCoAppManager().findCoAppByName(coAppName) == null)
			throw new IdMException(404, "协作应用名称[" + coAppName + "]在IDS身份服务器未注册!");
		// getLoginedSession gives null for an unknown or guest session, which yields false.
		// Otherwise the co-session is recorded under the SSO session's login user name.
		ISSOSession ssoSession = sessionDatabase.getLoginedSession(ssoSessionId);
		if (ssoSession == null)
			return false;
		return sessionDatabase.coLogin(ssoSessionId, coAppName, coSessionId, ssoSession.getLoginUserName());
	}

	public boolean coBind(String coAppName, String coSessionId, String ssoSessionId) {
		return sessionDatabase.coBind(ssoSessionId, coAppName, coSessionId);
	}

	/** 协作应用会话注销(超时); 不属于任何SSO会话时返回false */
	public boolean coLogout(String coAppName, String coSessionId) {
		ISSOSession ssoSession = findSSOSession(coAppName, coSessionId);
		// The && short-circuit skips the store call when no SSO session owns this co-app session.
		return ssoSession != null && sessionDatabase.coLogout(ssoSession.getId(), coAppName, coSessionId);
	}

	/** 注销SSO会话, 再把注销推送给它的各协作应用会话 */
	public boolean logout(String ssoSessionId) {
		// The session is read before logout so its co-app sessions are still at hand for the
		// notifications below.
		ISSOSession ssoSession = getSession(ssoSessionId);
		boolean done = sessionDatabase.logout(ssoSessionId);
		// Notifications go out whenever the session existed, even if sessionDatabase.logout
		// returned false.
		if (ssoSession != null)
			notifyCoAppsLogout(ssoSession);
		return done;
	}

	/**
	 * 向各协作应用会话的通知地址发送注销指令(trs-ids-cmd: logout), 带上该会话的Cookie; 忽略注销通知的应用不发.
	 * SSOAPI应用的通知地址是其注销通知页, 其它应用是根地址.
	 */
	private void notifyCoAppsLogout(ISSOSession ssoSession) {
		CoSession[] coSessions = ssoSession.listCoSessionsAsArray();
		for (int i = 0; i < coSessions.length; i++) {
			CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(coSessions[i].getCoAppName());
			if (coApp == null || coApp.ignoreLogoutNotify())
				continue;
			CoAppNotifyInfo notifyInfo = new CoAppNotifyInfo(coSessions[i].getCoSessionId(),
					CoApp.COAPP_TYPE_TOKEN.equals(coApp.getCoAppType()) ? coApp.getTokenNotifyLogoutUrl() : coApp.getRootUrl());
			// An empty notify URL means there is nothing to call for this app, so it is skipped.
			if (notifyInfo.getNotifyUrl().length() == 0)
				continue;
			// Posts are made one after another on the calling thread. Each carries the app's
			// session flag, the co-session id, the logout command and the client IP. A failed post
			// is only logged and the loop moves on to the next app.
			Response res = IDSWrapper.httpPost(notifyInfo.getNotifyUrl(), coApp.getSessionFlag(),
					notifyInfo.getNotifyCoSessionId(), "logout", ssoSession.getClientIP(), null);
			if (res.isFail())
				LOG.warn("fail to notify logout: " + notifyInfo + ", " + res);
		}
	}

	/** 协作应用发起的注销: 先去掉发起的协作应用会话, 再注销整个SSO会话 */
	public boolean logout(String ssoSessionId, String coAppName, String coSessionId) {
		// The co-app session is removed first. In the return below, logout(ssoSessionId) is on the
		// left of ||, so it always runs; the result is true if either step succeeded.
		boolean coLoggedOut = sessionDatabase.coLogout(ssoSessionId, coAppName, coSessionId);
		// 去掉最后一个协作应用会话时SSO会话已随之删除
		return logout(ssoSessionId) || coLoggedOut;
	}
}
