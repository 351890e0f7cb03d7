/*
 * Stores SSO sessions in two places: a remote NoSQL client wrapper, where each record (logged-in
 * session, guest session, co-session index, per-user login info) lives under its own key prefix as
 * JSON, and a pluggable local cacher. Single-record reads ask the remote store first and fall back
 * to the local cacher when the remote read yields no object. Listing, counting, paging and dumping
 * read only the local cacher's maps. Writes go to the remote store with an inactivity interval,
 * and some paths also write the local cacher. start() must run before any other call: it builds
 * the wrapper, then the local cacher that receives it, then a background thread that prunes local
 * co-session index entries; stop() shuts down the wrapper and the thread.
 */
package com.calbedor.idm.model.session;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoSession;
import com.calbedor.idm.data.bo.LoginInfo;
import com.calbedor.idm.data.bo.SSOSession;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.nosql.GwhalinMemcachedClientWrapper;
import com.calbedor.idm.model.nosql.INoSqlClientWrapper;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.StringValidator;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Implements ISSOSessionDatabase over the remote wrapper and the local cacher; both fields stay
 * null until start() assigns them.
 */
public class CachedSSOSessionDatabaseV2 implements ISSOSessionDatabase {

	
	private static final Logger logger = Logger.getLogger(CachedSSOSessionDatabaseV2.class);
	
	/**
	 * Remote store chosen in initNoSqlClientWrapper; every get, set and remove on it takes a key
	 * prefix plus a key.
	 */
	private INoSqlClientWrapper noSqlClientWrapper;
	/**
	 * Each record kind has its own prefix, so one session id can be held as both a logged-in and a
	 * guest record without the keys overlapping; co-session index keys are built by coSessionKey.
	 */
	protected static final String LOGINED_USER_INFOS_KEY_PREFIX = "_lu_";		//loginUser
	protected static final String COSESSION_INDEX_KEY_PREFIX = "_ci_";			//coSession
	protected static final String LOGINED_SSOSESSIONS_KEY_PREFIX = "_ls_";		//loginedSSOSession
	protected static final String ANONYMOUS_SSOSESSIONS_KEY_PREFIX = "_as_";	//anonymousSSOSession

	private IDSContext idsCtx;
	/**
	 * Volatile so the background pruning thread sees the value that stop() sets on another thread
	 * and leaves its loop.
	 */
	private volatile boolean threadCoIndexDone = false;
	/**
	 * Set in start() and cleared in stop(); stop() calls interrupt on it, so stop() needs a prior
	 * start().
	 */
	protected Thread threadCoIndex=null;
	/**
	 * Source for every listing, count and paging method, and the fallback for single-record reads;
	 * set in initNoSqlLocalCacher.
	 */
	private ILocalCacher localCacheDatabase ;
	

	/**
	 * Only keeps the context; no store is created or connected until start().
	 */
	public CachedSSOSessionDatabaseV2(IDSContext idsContext) {
		this.idsCtx = idsContext;
	}
	
	/**
	 * Reads the wrapper class name from configuration, builds it, starts it with the context and
	 * stores it in the field as well as returning it. If loading fails or yields nothing, the
	 * default wrapper is used, so the field is never left null.
	 */
	private INoSqlClientWrapper initNoSqlClientWrapper(){
		String noSqlClientWrapperClass = idsCtx.getGlobalConfigMgr().getConfigValue("sys.nosql_client_wrapper_class","com.calbedor.idm.model.nosql.GwhalinMemcachedClientWrapper");
		logger.debug("get noSqlClientWrapper class: " + noSqlClientWrapperClass);
		// The default class is constructed directly; reflection is used only for other configured
		// names.
		if(GwhalinMemcachedClientWrapper.class.getName().equals(noSqlClientWrapperClass)){
			this.noSqlClientWrapper = new GwhalinMemcachedClientWrapper();
		}else{
			try{
				// newInstance needs a public no-argument constructor. A class that does not
				// implement INoSqlClientWrapper fails the cast, and that ClassCastException is
				// caught below with every other Throwable.
				this.noSqlClientWrapper = (INoSqlClientWrapper)Class.forName(noSqlClientWrapperClass).newInstance();
			}catch (Throwable t) {
				logger.error("Load noSqlClientWrapper class ["+noSqlClientWrapperClass+"] error!",t);
			}
		}
		//默认使用GwhalinMemcachedClientWrapper类
		if(this.noSqlClientWrapper == null){
			logger.error("Load noSqlClientWrapper class is null, so new a standard noSqlClientWrapper instead, service class: " + GwhalinMemcachedClientWrapper.class.getName());
			this.noSqlClientWrapper = new GwhalinMemcachedClientWrapper();
		}
		// The wrapper is started here, before initNoSqlLocalCacher hands it to the local cacher.
		this.noSqlClientWrapper.start(idsCtx);
		return this.noSqlClientWrapper;
	}
	
	/**
	 * True when getLoginedSession finds the session in either the remote store or the local
	 * cacher.
	 */
	@Override
	public boolean isLoginedSession(String globalSessionId) {

		if(getLoginedSession(globalSessionId)!=null){
			return true;
		}
		return false;
	}

	/**
	 * Resolves the SSO session that owns a co-session through the co-session index, remote first
	 * and then the local cacher.
	 */
	@Override
	public ISSOSession getSession(String coAppName, String cosessionId) {
		if(logger.isDebugEnabled()){
			logger.debug("begin to getCoSessionIndex from memcached server  by coSessionId["+cosessionId+"], coAppName[" + coAppName + "]");
		}
		ISSOSession coSessionIndexSSOSession = getSessionFromMem(coAppName,cosessionId);
		boolean isHitInCache = coSessionIndexSSOSession!=null;
		if(logger.isDebugEnabled()){
			logger.debug("after to getCoSessionIndex from memcached server  by coAppName["+coAppName+"], coSessionId["+cosessionId+"]" +
					", and isHitInCache["+isHitInCache+"] , coSessionIndexSSOSession: "+coSessionIndexSSOSession);
		}
		if(!isHitInCache){
			return  localCacheDatabase.getSession( coAppName, cosessionId) ;
		}
		return coSessionIndexSSOSession;
	}
	
	/**
	 * An IdMException while building the session from the stored text is logged at debug level and
	 * becomes null, which getSession treats as a remote miss.
	 */
	private ISSOSession getSessionFromMem(String coAppName,String cosessionId){
		String value = (String)this.noSqlClientWrapper.get(COSESSION_INDEX_KEY_PREFIX,coSessionKey(coAppName,cosessionId));
		ISSOSession coSessionIndexSSOSession = null;
		try {
			coSessionIndexSSOSession = new SSOSession(null, value);
		} catch (IdMException e) {
			if(logger.isDebugEnabled()){
				logger.debug("coAppName:"+coAppName+",coSessionId:"+cosessionId+",exception:"+e.getMessage(),e);
			}
		}
		return coSessionIndexSSOSession;
	}
	
	/**
	 * Joins the app name and co-session id with no separator; String.valueOf turns a null app name
	 * into "null". Example: app "crm" and id "123" give "crm123".
	 */
	private String coSessionKey(String coAppName, String cosessionId) {
		return new StringBuilder(String.valueOf(coAppName)).append(cosessionId).toString();
	}

	/**
	 * Pages over local guest sessions by page number: startPos = currPage * pageSize, so page 2 of
	 * size 10 returns positions 20 to 29 in the map's iteration order. The total passed to
	 * PagedList is the full guest count.
	 */
	@SuppressWarnings("all")
	@Override
	public PagedList findGuestSessions(int currPage, int pageSize) {
		// Starts at -1 so the first increment numbers the first session 0.
		int curPos = -1;
		int startPos = currPage * pageSize;
		List result = new ArrayList(pageSize);
		
		// Copies the values into a new array, so the loop walks a snapshot of the map.
		Object[] sessionObjs = localCacheDatabase.getAllGuestSSOSessions().values().toArray();
		for (int i = 0; i < sessionObjs.length; i++) {
			ISSOSession gSession = (ISSOSession) sessionObjs[i];
			curPos++;
			if (curPos < startPos)
				continue;
			// Nothing is filtered, so once the page is full no later element can count and the
			// loop stops.
			if (curPos - startPos >= pageSize)
				break;
			result.add(gSession);
		}
		return new PagedList(currPage, pageSize, totalGuestSessionsLocal(),
				result);
	}
	
	private int totalGuestSessionsLocal(){
		return localCacheDatabase.getAllGuestSSOSessions().size();
	}

	/**
	 * Finds the owning session through the co-session index and then asks that session for the
	 * matching entry; returns null when the index has no session.
	 */
	@Override
	public CoSession getCoSession(String coAppName, String coSessionId) {
		ISSOSession ssoSession = getSession(coAppName, coSessionId);
		if (ssoSession == null)
			return null;
		return ssoSession.getCoSession(coAppName, coSessionId);
	}

	/**
	 * Skips only an entry whose app name and co-session id both equal the excluded pair; null
	 * exclusion arguments never match, so every entry is then returned.
	 */
	@Override
	public CoSession[] findCoSessions(ISSOSession ssoSession,
			String excludeCoAppName, String excluedeCoSessId) {
		List coSessionsInSSOSession = ssoSession.listCoSessions();
		List coSessionsToReturn = new ArrayList();
		for (Iterator iter = coSessionsInSSOSession.iterator(); iter.hasNext();) {
			CoSession coSession = (CoSession) iter.next();
			String oAppName = coSession.getCoAppName();
			String coSessionId = coSession.getCoSessionId();
			if (oAppName.equals(excludeCoAppName)
					&& coSessionId.equals(excluedeCoSessId))
				continue;
			coSessionsToReturn.add(coSession);
		}
		// The zero-length array makes toArray allocate a CoSession[] of the right size.
		CoSession[] result = new CoSession[0];
		return (CoSession[]) coSessionsToReturn.toArray(result);
	}

	@Override
	public CoSession[] findCoSessions(ISSOSession ssoSession) {
		CoSession[] coSessions = new CoSession[0];
		return (CoSession[]) ssoSession.listCoSessions().toArray(coSessions);
	}

	/**
	 * Logged-in session lookup: remote store first, local cacher when the remote read yields no
	 * session.
	 */
	@Override
	public ISSOSession getLoginedSession(String loginedSessionId) {
		if(logger.isDebugEnabled()){
			logger.debug("begin to getLoginedSessionInternal from memcached server  by ssoSessionId["+loginedSessionId+"]");
		}
		ISSOSession loginedSSOSession = getLoginedSessionFromMem(loginedSessionId);
		boolean isHitInCache = loginedSSOSession!=null;
		if(logger.isDebugEnabled()){
			logger.debug("finish to getLoginedSessionInternal from memcached server  by ssoSessionId["+loginedSessionId+"], is hit in memcached result:"+isHitInCache+", SSOSession: "+loginedSSOSession);
		}
		if(!isHitInCache){
			loginedSSOSession = localCacheDatabase.getLoginedSession(loginedSessionId);
		}
		return loginedSSOSession;
	}
	
	/**
	 * The id is passed to SSOSession together with the stored text; a parse failure is logged and
	 * gives null.
	 */
	private ISSOSession getLoginedSessionFromMem(String loginedSessionId){
		String value = (String)this.noSqlClientWrapper.get(LOGINED_SSOSESSIONS_KEY_PREFIX,loginedSessionId);
		ISSOSession loginedSSOSession = null;
		try {
			loginedSSOSession = new SSOSession(loginedSessionId, value);
		} catch (IdMException e) {
			if(logger.isDebugEnabled()){
				logger.debug("ssoSessionId:"+loginedSessionId+",exception:"+e.getMessage(),e);
			}
		}
		return loginedSSOSession;
	}

	/**
	 * Guest lookup in the same order as getLoginedSession, with the local result also logged.
	 */
	@Override
	public ISSOSession getGuestSession(String ssoSessionId) {
		if(logger.isDebugEnabled()){
			logger.debug("begin to get anonymousSSOSession from memcached server  by ssoSessionId["+ssoSessionId+"]");
		}
		ISSOSession anonymousSSOSession = getGuestSessionFromMem(ssoSessionId);
		boolean isHitInCache = anonymousSSOSession!=null;
		if(logger.isDebugEnabled()){
			logger.debug("after to get anonymousSSOSession from memcached server  by ssoSessionId["+ssoSessionId+"] is hit in memcached:"+isHitInCache+", SSOSession: "+anonymousSSOSession);
		}
		if(!isHitInCache){
			anonymousSSOSession = localCacheDatabase.getGuestSession(ssoSessionId);
			if(logger.isDebugEnabled()){
				logger.debug("get anonymousSSOSession ["+anonymousSSOSession+"] from local by ssoSessionId ["+ssoSessionId+"].");
			}
		}
		return anonymousSSOSession;
	}
	
	private ISSOSession getGuestSessionFromMem(String ssoSessionId){
		String value = (String)this.noSqlClientWrapper.get(ANONYMOUS_SSOSESSIONS_KEY_PREFIX,ssoSessionId);
		ISSOSession anonymousSSOSession = null;
		try {
			anonymousSSOSession = new SSOSession(ssoSessionId, value);
		} catch (IdMException e) {
			logger.debug("ssoSessionId:"+ssoSessionId+",exception:"+e.getMessage(),e);
		}
		return anonymousSSOSession;
	}

	/**
	 * Filters and pages the local logged-in sessions; startPos here is a record offset, not a page
	 * number.
	 */
	@Override
	public PagedList findLoginedSessions(String loginUserName, String gSessionId,
			String remoteAddress, String coAppName, int startPos, int maxResult) {
		return findSessions(localCacheDatabase.getAllLoginedSSOSessions(),loginUserName,gSessionId,remoteAddress,coAppName,startPos,maxResult);
	}
	
	/**
	 * Applies every non-empty criterion: user name, session id, client IP and co-app membership;
	 * null or empty criteria are ignored. Matches are numbered from 0 and only those from startPos
	 * up to startPos + maxResult - 1 are kept.
	 */
	@SuppressWarnings("all")
	private PagedList  findSessions(Map sessions,String loginUserName, String gSessionId,
			String remoteAddress, String coAppName, int startPos, int maxResult){
		int curPos = -1;
		List result = new ArrayList(maxResult);
		
		Object[] sessionObjs = sessions.values().toArray();
		for (int i = 0; i < sessionObjs.length; i++) {
			// The loop uses continue instead of break past the page so curPos counts every match.
			// Example: 25 matches, startPos 10, maxResult 10 returns matches 10 to 19 and a total
			// of 25.
			ISSOSession ssoSession = (ISSOSession) sessionObjs[i];
			//判断用户名是否一致
			if (!StringHelper.isEmpty(loginUserName)
					&& !loginUserName.equals(ssoSession.getLoginUserName()))
				continue;
			//判断sessionId是否一致
			if (!StringHelper.isEmpty(gSessionId)
					&& !ssoSession.getId().equals(gSessionId))
				continue;
			if (!StringHelper.isEmpty(remoteAddress)
					&& !ssoSession.getClientIP().equals(remoteAddress))
				continue;
			if (!StringHelper.isEmpty(coAppName)
					&& !ssoSession.containsCoApp(coAppName))
				continue;
			
			curPos++;
			//在起始记录前
			if (curPos < startPos)
				continue;
			//在分页的后面
			if (curPos - startPos >= maxResult)
				continue;
			result.add(ssoSession);
		}
		// curPos + 1 is the number of matching sessions, which becomes the list's total.
		return new PagedList(startPos, maxResult, curPos + 1, result);
	}

	/**
	 * Passes null as the user name, so guest sessions are filtered only by id, IP and co-app.
	 */
	@Override
	public PagedList findGuestSessions(String gSessionId, String remoteAddress,
			String coAppName, int startPos, int maxResult) {
		return findSessions(localCacheDatabase.getAllGuestSSOSessions(),null,gSessionId,remoteAddress,coAppName,startPos,maxResult);
	}

	/**
	 * This and the other totals count only what the local cacher holds, not records that exist
	 * only in the remote store.
	 */
	@Override
	public int totalGuestSessions() {
		return localCacheDatabase.getAllGuestSSOSessions().size();
	}

	@Override
	public int totalLoginInfos() {
		return localCacheDatabase.getAllLoginInfos().size();
	}

	@Override
	public int totalSSOSessions() {
		return localCacheDatabase.getAllLoginedSSOSessions().size();
	}

	@Override
	public int totalKnownAppSessions() {
		return localCacheDatabase.getAllCoIndexSSOSessions().size();
	}

	
	/**
	 * Returns a zero-length array when the local guest map is empty; otherwise toArray allocates
	 * an array sized to the map.
	 */
	@Override
	public ISSOSession[] findAllGuestSessions() {
		ISSOSession[] ssoSessions = new ISSOSession[0];
		if (totalGuestSessionsLocal() <= 0)
			return ssoSessions;
		ssoSessions = localCacheDatabase.getAllGuestSSOSessions().values().toArray(ssoSessions);
		if (logger.isDebugEnabled()) {
			logger.debug("findAllLoginedSessions:" + ssoSessions + ",lenght:"
					+ ssoSessions.length);
		}
		return ssoSessions;
	}

	/**
	 * Same as findAllGuestSessions, over the local logged-in map.
	 */
	@Override
	public ISSOSession[] findAllLoginedSessions() {
		ISSOSession[] ssoSessions = new ISSOSession[0];
		if (localCacheDatabase.getAllLoginedSSOSessions().size() <= 0)
			return ssoSessions;
		ssoSessions = localCacheDatabase.getAllLoginedSSOSessions().values().toArray(ssoSessions);
		if (logger.isDebugEnabled()) {
			logger.debug("findAllLoginedSessions:" + ssoSessions + ",lenght:"
					+ ssoSessions.length);
		}
		return ssoSessions;
	}

	/**
	 * Same filters as findSessions, but takes a zero-based page number: currPage 1 with pageSize
	 * 20 keeps matches 20 to 39. PagedList receives the page number rather than the offset.
	 */
	@Override
	public PagedList findSSOSessions(String loginUserName, String gSessionId,
			String remoteAddress, String coAppName, int currPage, int pageSize) {
		if(logger.isDebugEnabled()){
			logger.debug("(user, ssoId, ip, app, currPage, pageSize)=" 
					+ loginUserName + ", " + gSessionId + ", " + remoteAddress + ", " 
					+ coAppName + ", " + currPage + ", " + pageSize);
		}
		
		int curPos = -1;
		int startPos = currPage * pageSize;
		List result = new ArrayList(pageSize);
		
		Object[] sessionObjs = localCacheDatabase.getAllLoginedSSOSessions().values().toArray();
		for (int i = 0; i < sessionObjs.length; i++) {
			ISSOSession gSession = (ISSOSession) sessionObjs[i];
			
			if (!StringHelper.isEmpty(loginUserName)
					&& !loginUserName.equals(gSession.getLoginUserName()))
				continue;
			if (!StringHelper.isEmpty(gSessionId)
					&& !gSession.getId().equals(gSessionId))
				continue;
			if (!StringHelper.isEmpty(remoteAddress)
					&& !gSession.getClientIP().equals(remoteAddress))
				continue;
			if (!StringHelper.isEmpty(coAppName)
					&& !gSession.containsCoApp(coAppName))
				continue;
			curPos++;
			if (curPos < startPos)
				continue;
			// continue rather than break keeps counting matches beyond the page, so curPos + 1 is
			// the full match total.
			if (curPos - startPos >= pageSize)
				continue;
			result.add(gSession);
		}
		return new PagedList(currPage, pageSize, curPos + 1, result);
	}
	
	/**
	 * True when a login record for the user is found in either store.
	 */
	@Override
	public boolean isUserLogin(String userName) {

		LoginInfo loginInfo = getLoginInfo(userName);
		if(loginInfo!=null){
			return true;
		}
		return false;
	}

	/**
	 * Remote first, then the local cacher when the remote read gave null.
	 */
	private LoginInfo getLoginInfo(String loginUserName){
		if(logger.isDebugEnabled()){
			logger.debug("begin to getLoginInfo from memcached server  by loginUserName["+loginUserName+"]");
		}
		LoginInfo loginInfo = getLoginInfoFromMem(loginUserName);
		
		if(logger.isDebugEnabled()){
			logger.debug("after to getLoginInfo["+loginInfo+"] from memcached server  by loginUserName["+loginUserName+"]");
		}
		
		boolean isHitInCache = loginInfo!=null;
		if(logger.isDebugEnabled()&&isHitInCache){
			logger.debug("loginUserName["+loginUserName+"] is hit in memcached, loginInfo: "+loginInfo);
		}
		
		if(!isHitInCache){
			loginInfo= localCacheDatabase.getLoginInfo(loginUserName);
		}
		return loginInfo;
	}
	
	/**
	 * An empty or missing remote value returns null before any parsing; a value that fails to
	 * parse also gives null.
	 */
	private LoginInfo getLoginInfoFromMem(String loginUserName){
		String value = (String)this.noSqlClientWrapper.get(LOGINED_USER_INFOS_KEY_PREFIX,loginUserName);
		if(StringHelper.isEmpty(value)){
			logger.debug("loginUserName:"+loginUserName+",value is null from cachedServer.");
			return null;
		}
		LoginInfo loginInfo =null;
		try {
			loginInfo = new LoginInfo(value);
		} catch (IdMException e) {
			if(logger.isDebugEnabled()){
				logger.debug("loginUserName:"+loginUserName+",exception:"+e.getMessage(),e);
			}
		}
		return loginInfo;
	}

	/**
	 * A maxResult of -1 returns the local map's values collection itself instead of a page. Any
	 * other negative maxResult makes the ArrayList constructor throw IllegalArgumentException.
	 */
	@Override
	public Collection listLoginedSessions(int startPos, int maxResult) {
		if (maxResult==-1)
			return localCacheDatabase.getAllLoginedSSOSessions().values();
		int curPos = -1;
		List result = new ArrayList(maxResult);
		
		Object[] sessionObjs = localCacheDatabase.getAllLoginedSSOSessions().values().toArray();
		for (int i = 0; i < sessionObjs.length; i++) {
			ISSOSession gSession = (ISSOSession) sessionObjs[i];
			curPos++;
			if (curPos < startPos)
				continue;
			// Without filters the loop can stop once the page is full.
			if (curPos - startPos >= maxResult)
				break;
			result.add(gSession);
		}
		return result;
	}
	
	/**
	 * 某登录用户关联了哪些SSOSession
	 */
	@Override
	public List listLoginedSessions(String loginUserName) {
		// Names rejected by basicValidate give the shared immutable empty list, so callers must
		// not add to the result.
		if ((!StringValidator.basicValidate(loginUserName)))
			return Collections.EMPTY_LIST;
		
		LoginInfo loginInfo = getLoginInfo(loginUserName);
		
		if (loginInfo != null) {
			// One element is added for every global session id in the login record, including null
			// where getLoginedSession finds nothing, so the list size equals the number of
			// recorded ids.
			List result = new ArrayList();
			for (Iterator iter = loginInfo.listGlobalSessionId(); iter
					.hasNext();) {
				ISSOSession gSession = getLoginedSession((String) iter.next());
				result.add(gSession);
			}
			return result;
		}
		return Collections.EMPTY_LIST;
	}
	
	/**
	 * 获取SSOSession数量 
	 */
	@Override
	public int currentSSOSessionCount(String userName) {
		// Counts the ids recorded in the user's login record, including ids whose session can no
		// longer be found.
		return listLoginedSessions(userName).size();
	}

	private boolean containsLoginUserName(String userName) {
		if (getLoginInfo(userName)!=null)
			return true;
		return false;
	}

	@Override
	public Set findAppNamesByUser(String userName) {
		if ((!StringValidator.basicValidate(userName)))
			return Collections.EMPTY_SET;
		
		if (containsLoginUserName(userName)) {
			// The login record is read a second time after containsLoginUserName, so the null
			// check covers a record that vanishes between the two reads.
			LoginInfo loginInfo = getLoginInfo(userName);
			if (loginInfo == null)
				return Collections.EMPTY_SET;
			Set result = new HashSet();
			Iterator iter = loginInfo.listGlobalSessionId();
			while (iter.hasNext()) {
				ISSOSession gSession = getLoginedSession((String) iter.next());
				if (gSession == null)
					continue;
				for (Iterator iterators = gSession.listLoginCoAppNames().iterator(); iterators
						.hasNext();) {
					result.add(iterators.next());
				}
			}
			return result;
		}
		return Collections.EMPTY_SET;
	}

	@Override
	public ISSOSession findByGlobalId(String gSessionId) {
		// Finds logged-in sessions only; guest sessions with this id are not returned.
		return getLoginedSession(gSessionId);
	}

	/**
	 * 通过sessionid获取已登录会话或者匿名会话
	 */
	@Override
	public ISSOSession getSession(String gSessionId) {
		// An empty id is logged as a warning and gives null. Otherwise logged-in sessions are
		// tried first and guest sessions after; the instanceof test also rejects null.
		if (StringHelper.isEmpty(gSessionId)) {
			logger.warn("gSessId=" + gSessionId + ". It is Empty!");
			return null;
		}
		Object obj = getLoginedSession(gSessionId);
		if (obj instanceof ISSOSession) {
			if (logger.isDebugEnabled()) {
				logger.debug("get ssoSession[" + obj + "] by gSessionId["
						+ gSessionId + "]");
			}
			return (ISSOSession) obj;
		}
		return getGuestSession(gSessionId);
	}

	/**
	 * 打印ifno信息
	 */
	@Override
	public void dump(PrintStream out) {

		// Prints guest sessions and then logged-in sessions, both taken only from the local
		// cacher.
		out.println("[[Guest SSOSessions:");
		dumpSessions(out, findAllGuestSessions());
		out.println("]]");
		out.println("[[Logined SSOSessions:");
		dumpSessions(out, findAllLoginedSessions());
		out.println("]]");
	}

	private void dumpSessions(PrintStream out, ISSOSession[] ssoSessions) {
		for (int i = 0; i < ssoSessions.length; i++) {
			out.println("=======" + i + ".SSOSession=======");
			ssoSessions[i].dump(out);
		}
	}

	/**
	 * An existing guest session is returned unchanged, keeping its old client IP; only a newly
	 * created session gets clientIP.
	 */
	private ISSOSession createNewOrGetOld(String ssoSessionId, String clientIP) {
		ISSOSession ssoSession = getGuestSession(ssoSessionId);
		if (ssoSession != null)
			return ssoSession;
		ssoSession = new SSOSession(ssoSessionId);
		ssoSession.setClientIP(clientIP);
		return ssoSession;
	}

	/**
	 * 依据会话id、客户端ip创建新的匿名sso会话，已存在时沿用原匿名会话
	 */
	@Override
	public ISSOSession createNew(String ssoSessionId, String clientIP) {
		// The session is written to the local cacher and then to the remote guest key with the
		// anonymous inactivity interval, whether it was new or existing.
		ISSOSession ret = createNewOrGetOld(ssoSessionId, clientIP);
		localCacheDatabase.setGuestSSOSession(ssoSessionId, ret);
		setGuestSSOSessionToMem(ssoSessionId,ret);
		return ret;
	}

	/**
	 * 将应用会话关联到已登录会话
	 */
	@Override
	public boolean coLogin(String ssoSessionId, String coAppName,
			String coSessionId, String coUserName) {
		
		// Only logged-in sessions accept a co-login; a guest or unknown id logs an error and
		// returns false.
		ISSOSession ssoSession = getLoginedSession(ssoSessionId);
		if (ssoSession == null){
			logger.error("get ssoSession is null, can not cached it. ssoSessionId ["+ssoSessionId+"],  coAppName ["+coAppName+"],  coSessionId ["+coSessionId+"],  coUserName ["+coUserName+"] .");
			return false;
		}
		ssoSession.addLoginCoSession(coAppName, coSessionId, coUserName);
		// The index is written to both stores before the updated session is written back, and the
		// session goes only to the remote store here.
		setCoSessionIndex(coSessionKey(coAppName,coSessionId), ssoSession);
		setLoginedSSOSessionToMem(ssoSession);
		return true;
	}
	
	/**
	 * 将登录ssoSession缓存在内存数据库
	 * @param ssoSession
	 */
	private void setLoginedSSOSessionToMem(ISSOSession ssoSession){
		// A null session is logged and skipped; otherwise its JSON is stored under its id with the
		// logged-in inactivity interval.
		if(ssoSession==null){
			logger.warn("get ssoSession is null, can not set to memcached server!");
			return ;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("begin to setLoginedSSOSession from memcached server  by ssoSessionId["
					+ ssoSession.getId() + "]");
		}
		
		this.noSqlClientWrapper.set(LOGINED_SSOSESSIONS_KEY_PREFIX,
				ssoSession.getId(),
				noSqlClientWrapper.getLoginedSessionInactiveInterval(),
				ssoSession.toJSON());
		if (logger.isDebugEnabled()) {
			logger.debug("after to setLoginedSSOSession from memcached server  by ssoSessionId["
					+  ssoSession.getId() 
					+ "]");
		}
	}
	
	/**
	 * 将匿名ssoSession缓存在内存数据库
	 * @param ssoSessionId
	 * @param ssoSession
	 */
	private void setGuestSSOSessionToMem(String ssoSessionId,ISSOSession ssoSession){
		// Stores under the given id, which may differ from the session's getId(), using the
		// anonymous inactivity interval.
		if (logger.isDebugEnabled()) {
			logger.debug("begin to setAnonymousSSOSession from memcached server  by ssoSessionId["
					+ ssoSessionId + "], ssoSession[" + ssoSession + "]");
		}
		
		this.noSqlClientWrapper.set(ANONYMOUS_SSOSESSIONS_KEY_PREFIX,
				ssoSessionId,
				noSqlClientWrapper.getAnonymousSessionInactiveInterval(),
				ssoSession.toJSON());
		
		if (logger.isDebugEnabled()) {
			logger.debug("after to setAnonymousSSOSession from memcached server  by ssoSessionId["
					+ ssoSessionId + "], ssoSession[" + ssoSession + "]");
		}
	}
	
	/**
	 * 将CoSessionIndex缓存在内存数据库
	 * @param coSessionKey
	 * @param ssoSession
	 */
	private void setCoSessionIndex(String coSessionKey,
			ISSOSession ssoSession) {
		// The remote index value is the session's JSON at the time of this call; later writes of
		// the session record do not update it.
		if (logger.isDebugEnabled()) {
			logger.debug("begin to buildCoSessionIndexInternal from memcached server  by coSessionKey["+coSessionKey+"], ssoSession["
					+ ssoSession + "]");
		}
		this.setCoSessionIndexMem(coSessionKey,ssoSession);
		localCacheDatabase.setCoSessionIndex(coSessionKey,ssoSession);
		if(logger.isDebugEnabled()){
			logger.debug("after to buildCoSessionIndexInternal from memcached server  by coSessionKey["+coSessionKey+"], ssoSession[" + ssoSession+ "]");
		}
	}
	
	/**
	 * Uses the logged-in inactivity interval even when coBind indexes a guest session.
	 */
	private void setCoSessionIndexMem(String coSessionKey,ISSOSession ssoSession){
		this.noSqlClientWrapper.set(COSESSION_INDEX_KEY_PREFIX,coSessionKey,
				noSqlClientWrapper.getLoginedSessionInactiveInterval(),
				ssoSession.toJSON());
	}
	
	@Override
	public boolean coBind(String ssoSessionId, String coAppName,
			String coSessionId) {
		// Binding needs a guest session; a logged-in session under this id is not found here and
		// the method returns false.
		ISSOSession ssoSession = getGuestSession(ssoSessionId);//判断是否为匿名会话 
		if (ssoSession == null) {
			logger.warn("SSOSession not found: " + ssoSessionId + "! (coApp, coSess)=" + coAppName + ", " + coSessionId);
			return false;
		}
		ssoSession.addGuestCoSession(coAppName, coSessionId, null);//直接修改内存中的值
		// The co-session is added with a null user name, then indexed, then the guest record is
		// rewritten in the remote store.
		setCoSessionIndex(coSessionKey(coAppName,coSessionId), ssoSession);
		if(logger.isDebugEnabled()){
			logger.debug("addGuestCoSession: ("+ coAppName + ", " + coSessionId + "). ssoSession="+ssoSession);
		}
		setGuestSSOSessionToMem(ssoSessionId,ssoSession);
		return true;
	}
	
	/**
	 * Does nothing when either part of the key is null; otherwise removes the remote index entry
	 * and then the local one, and the remote result is only logged.
	 */
	private void clearCoSessionIndex(String coAppName,String coSessionId){
		if(coAppName==null || coSessionId==null){
			return ;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("begin to clearCoSessionIndexInternal from memcached server  by coAppName["+coAppName+"], coSessionId["+coSessionId+"]");
		}
		Object result = clearCoSessionIndexFromMem(coAppName, coSessionId);
		if (logger.isDebugEnabled()) {
			logger.debug("after to clearCoSessionIndexInternal from memcached server  by coAppName["+coAppName+"], coSessionId["+coSessionId+"], result["+result+"]");
		}
		localCacheDatabase.removeCoSessionIndex(coAppName,coSessionId);
	}
	
	private Object clearCoSessionIndexFromMem(String coAppName,String coSessionId){
		Object result = this.noSqlClientWrapper.remove(COSESSION_INDEX_KEY_PREFIX,coSessionKey(coAppName,coSessionId));
		return result;
	}

	/**
	 * Logged-in sessions lose their record and their id in the user's login record; guest sessions
	 * lose only their guest record. Co-session index entries are not touched here, so callers
	 * clear them first.
	 */
	private void destorySession(ISSOSession ssoSession) {
		if (ssoSession == null)
			return;
		//已登录会话
		if (ssoSession.isLogined()) {
			removeLoginedSSOSession(ssoSession.getId());
			removeSSOSessionFromLoginInfo(ssoSession);
		} else {
			removeGuestSSOSession(ssoSession.getId());
		}
	}

	/**
	 * Removes the remote guest record and then the local one; the remote result is only logged.
	 */
	private void removeGuestSSOSession(String ssoSessionId) {
		if (logger.isDebugEnabled()) {
			logger.debug("query memcached time["
					+ DateUtil.getCurrentDateTime("yyyy-MM-dd HH:mm:ss:SSS")
					+ "], begin to removeAnonymousSSOSession from memcached server  by ssoSessionId["
					+ ssoSessionId + "]");
		}
		Object result = removeAnonymousSSOSessionFromMem(ssoSessionId);
		if (logger.isDebugEnabled()) {
			logger.debug("query memcached time["
					+ DateUtil.getCurrentDateTime("yyyy-MM-dd HH:mm:ss:SSS")
					+ "], begin to removeAnonymousSSOSession from memcached server by ssoSessionId["
					+ ssoSessionId +"], result["+result+"]");
		}
		localCacheDatabase.removeGuestSSOSession(ssoSessionId);
	}

	private Object removeAnonymousSSOSessionFromMem(String ssoSessionId) {
		Object result = this.noSqlClientWrapper.remove(ANONYMOUS_SSOSESSIONS_KEY_PREFIX, ssoSessionId);
		return result;
	}

	/**
	 * Removes this session's id from its user's login record. If ids remain, the record is
	 * rewritten in the remote store; at zero it is deleted from both stores. Example: ids {A, B},
	 * removing A leaves 1 and rewrites; removing B next reaches 0 and deletes.
	 */
	private void removeSSOSessionFromLoginInfo(ISSOSession ssoSession) {
		LoginInfo loginInfo = getLoginInfo(ssoSession.getLoginUserName());
		
		if (loginInfo == null)
			return;
		loginInfo.removeGlobalSessionId(ssoSession.getId());
		if (loginInfo.globalSessionCount() != 0){
			setLoginInfoToMem(loginInfo);
			return;
		}
		this.destroyLoginInfo(loginInfo.getUserName());
	}
	
	private void destroyLoginInfo(String userName){
		if(logger.isDebugEnabled()){
			logger.debug("query memcached time["+DateUtil.getCurrentDateTime("yyyy-MM-dd HH:mm:ss:SSS")+"], begin to removeLoginInfo from memcached server  by loginUserName["+userName+"]");
		}
		Object result = removeLoginInfoFromMem(userName);
		if(logger.isDebugEnabled()){
			logger.debug("query memcached time["+DateUtil.getCurrentDateTime("yyyy-MM-dd HH:mm:ss:SSS")+"], after to removeLoginInfo from memcached server  by loginUserName["+userName+"], result["+result+"]");
		}
		localCacheDatabase.removeLoginInfo(userName);
	}
	
	private Object removeLoginInfoFromMem(String userName){
		Object result = this.noSqlClientWrapper.remove(LOGINED_USER_INFOS_KEY_PREFIX, userName);
		return result;
	}
	
	/**
	 * A null record or one with an empty user name is logged as an error and not stored; otherwise
	 * it is stored under the user name with the logged-in inactivity interval.
	 */
	private void setLoginInfoToMem(LoginInfo loginInfo){
		if(logger.isDebugEnabled()){
			logger.debug("query memcached time["+DateUtil.getCurrentDateTime("yyyy-MM-dd HH:mm:ss:SSS")+"], begin to cached loginInfo by memcached server  with loginInfo["+loginInfo+"]");
		}
		if(loginInfo==null){
			logger.error("get loginInfo is null, can not cache it");
			return ;
		}
		String loginedUserName=loginInfo.getUserName();
		if(StringHelper.isEmpty(loginedUserName)){
			logger.error("get logined userName["+loginInfo.getUserName()+"] is empty by loginInfo["+loginInfo+"], can not cached it");
			return ;
		}
		this.noSqlClientWrapper.set(LOGINED_USER_INFOS_KEY_PREFIX,
				loginedUserName,
				noSqlClientWrapper.getLoginedSessionInactiveInterval(),
				loginInfo.toJSON());
		if(logger.isDebugEnabled()){
			logger.debug("query memcached time["+DateUtil.getCurrentDateTime("yyyy-MM-dd HH:mm:ss:SSS")+"], after to cached loginInfo by memcached server  with loginUserName["+loginedUserName+"]");
		}
	}
	
	/**
	 * Remote removal first, then removal from the local cacher.
	 */
	private void removeLoginedSSOSession(String ssoSessionId) {
		if(logger.isDebugEnabled()){
			logger.debug("query memcached time["+DateUtil.getCurrentDateTime("yyyy-MM-dd HH:mm:ss:SSS")+"], begin to removeLoginedSSOSession from memcached server  by ssoSessionId["+ssoSessionId+"]");
		}
		Object result = this.removeLoginedSSOSessionFromMem(ssoSessionId);
		if(logger.isDebugEnabled()){
			logger.debug("query memcached time["+DateUtil.getCurrentDateTime("yyyy-MM-dd HH:mm:ss:SSS")+"], begin to removeLoginedSSOSession from memcached server by ssoSessionId["+ssoSessionId+"], result["+result+"]");
		}
		localCacheDatabase.removeLoginedSSOSession(ssoSessionId);
	}
	
	private Object removeLoginedSSOSessionFromMem(String ssoSessionId){
		Object result = this.noSqlClientWrapper.remove(LOGINED_SSOSESSIONS_KEY_PREFIX, ssoSessionId);
		return result;
	}
	
	/**
	 * Picks the logged-in or guest key from isLogined(); guest records are stored under the
	 * session's own id.
	 */
	private void setSSOSessionToMem(ISSOSession ssoSession){
		if(ssoSession==null){
			logger.error("get ssoSession is null, can not cached it");
			return ;
		}
		if(ssoSession.isLogined()){
			this.setLoginedSSOSessionToMem(ssoSession);
		}else{
			this.setGuestSSOSessionToMem(ssoSession.getId(), ssoSession);
		}
	}

	/**
	 * 从ssoSession 中移除co session,更新需要更新的信息
	 * coLogout
	 * @param ssoSession
	 * @param coAppName
	 * @param coSessionId
	 */
	private boolean removeCoSessionAndUpdateSSOSession(ISSOSession ssoSession,
			String coAppName, String coSessionId) {
		// The index entry is cleared before the co-session leaves the session. When the last
		// co-session goes, the whole session is destroyed; otherwise the session is rewritten
		// remotely. Example: two co-sessions, one removed leaves 1 and rewrites; removing the
		// other reaches 0 and destroys.
		if(ssoSession==null){
			if(logger.isDebugEnabled()){
				logger.debug("Try to remove coSession["+coSessionId+"] from ssoSession["+ssoSession+" failed");
			}
			return false;
		}
		clearCoSessionIndex(coAppName, coSessionId);
		ssoSession.removeCoSession(coAppName, coSessionId);
		if (ssoSession.getCoSessionCount() == 0)
			destorySession(ssoSession);
		else
			setSSOSessionToMem(ssoSession);
		return true;
	}

	@Override
	public boolean coLogout(String ssoSessionId, String coAppName,
			String coSessionId) {
		//已登录会话
		ISSOSession ssoSession = getLoginedSession(ssoSessionId);
		// After finding the session, a second lookup by the id the session itself carries must
		// also find a logged-in record.
		if(ssoSession==null){
			return false;
		}
		if(!isLoginedSession(ssoSession.getId())){
			return false;
		}
		return removeCoSessionAndUpdateSSOSession(ssoSession, coAppName,coSessionId);
	}

	@Override
	public boolean timeout(String ssoSessionId) {
		// A timeout takes the same path as an explicit logout.
		return logout(ssoSessionId);
	}

	@Override
	public boolean coTimeout(String ssoSessionId, String coAppName,
			String coSessionId) {
		// A co-session timeout is handled exactly like coLogout.
		return coLogout(ssoSessionId, coAppName, coSessionId);
	}

	@Override
	public boolean logout(String ssoSessionId) {
		// getSession covers logged-in and guest sessions; each bound co-session is unindexed and
		// removed before the session itself is destroyed, and the result is true whenever a
		// session was found.
		ISSOSession ssoSession = getSession(ssoSessionId);
		if(ssoSession==null){
			return false;
		}
		this.clearAllBindCoSessions(ssoSession);
		this.destorySession(ssoSession);
		return true;
	}
	
	private void clearAllBindCoSessions(ISSOSession ssoSession){
		// Null entries in the array are skipped; each other co-session has its index entry cleared
		// in both stores and is then removed from the session object.
		CoSession[] coSessions= ssoSession.listCoSessionsAsArray();
		if(coSessions==null||coSessions.length==0){
			if(logger.isDebugEnabled()){
				logger.debug("get coSessions["+coSessions+"] is empty while clearBindCoSessions, so recturn directly!");
			}
			return ;
		}
		if(logger.isDebugEnabled()){
			logger.debug("clearBindCoSessions["+coSessions+"], size["+coSessions.length+"] by ssoSession["+ssoSession+"]");
		}
		for (int i = 0; i < coSessions.length; i++) {
			CoSession coSession = coSessions[i];
			if(coSession==null){
				continue;
			}
			String coAppName = coSession.getCoAppName();
			String coSessionId = coSession.getCoSessionId();
			this.clearCoSessionIndex(coAppName, coSessionId);
			ssoSession.removeCoSession(coAppName, coSessionId);
		}
	}

	@Override
	public boolean login(String ssoSessionId, String loginUserName,
			String loginUserSource, User user,
			String clientIP, int loginBy) {
		
		// An unknown id first gets a new guest session through createNew, so the steps below
		// always work on a session. A session already logged in under the same user name returns
		// true with no changes.
		ISSOSession ssoSession = getSession(ssoSessionId);
		//该sessionid不存在
		if (ssoSession == null) {
			logger.info("ssoSession [" + ssoSessionId + "] not exist both in loginedSSOSessions and anonySSOSessions , so create a new ssoSession using this ssoSession ID");
			ssoSession = createNew(ssoSessionId, clientIP);
		}
		
		//已经登录,确定登录用户名是否一致
		if (ssoSession.isLogined() && ssoSession.getLoginUserName().equals(loginUserName)) {
			if(logger.isDebugEnabled()){
				logger.debug("ssoSession is logined, so return true, " + ssoSession);
			}
			return true;
		}
		
		//切换登录用户
		if ((!StringHelper.isEmpty(ssoSession.getLoginUserName()))
				&& (!StringHelper.isEmpty(loginUserName))) {
			// When the session already carries a user name and a non-empty new name arrives, the
			// session's id is detached from the previous user's login record before the name is
			// replaced.
			this.removeSSOSessionFromLoginInfo(ssoSession);
		}
		
		//ssoSession 属性, ssoSession从匿名转为登录会话
		ssoSession.setLoginUserName(loginUserName);
		// user must be non-null here and below, since its language and nick name are read.
		ssoSession.setLoginUserSource(loginUserSource);
		ssoSession.setLoginBy(loginBy);
		ssoSession.setLanguage(user.getLanguage());
		//loginInfo 属性,建立用户名与sessionId的关联
		this.createNewLoginInfo(ssoSessionId, loginUserName, loginUserSource, user.getNickName());
		
		// The logged-in record is written to both stores before the guest record is removed from
		// both. The result is a fresh read through isLoginedSession, so it shows whether the
		// logged-in record can be read back.
		setLoginedSSOSession(ssoSession);
		this.removeGuestSSOSession(ssoSessionId);
		logger.info("ssoSession  "+ssoSessionId+" move from anony to logined");
		return isLoginedSession(ssoSessionId);
	}
	
	private void setLoginedSSOSession(ISSOSession ssoSession){
		// Local cacher first, then the remote store.
		localCacheDatabase.setLoginedSSOSession(ssoSession);
		this.setLoginedSSOSessionToMem(ssoSession);
	}
	
	/**
	 * 设置用户登录信息
	 * @param ssoSessionId
	 * @param loginUserName
	 * @param loginUserSource
	 * @param nickName
	 */
	private void createNewLoginInfo(String ssoSessionId, String loginUserName,
			String loginUserSource, String nickName) {
		// Reuses the user's existing login record or starts a new one, adds this session id, then
		// writes the record to the remote store and the local cacher.
		LoginInfo loginInfo = getLoginInfo(loginUserName);
		if (loginInfo == null)
			loginInfo = new LoginInfo(loginUserName, nickName);
		//在ssoSession数量基础上加1
		loginInfo.addGlobalSessionId(ssoSessionId);
		//更新map
		this.setLoginInfoToMem(loginInfo);
		localCacheDatabase.setLoginInfo(loginInfo);
	}
	
	@Override
	public void bindLogin(String ssoSessionId, String coAppName,
			String coSessionId, String coUserName) {

		// Only logged-in sessions are used; a missing session or co-session returns quietly after
		// logging, and otherwise only the remote record is rewritten with the new co-user name.
		ISSOSession ssoSession = getLoginedSession(ssoSessionId);
		
		if (ssoSession == null){
			logger.error("get ssoSession is null by gSessionId["+ssoSessionId+"], so return null cosession directly!");
			return ;
		}
		CoSession coSession = ssoSession.getCoSession(coAppName, coSessionId);
		if(coSession==null){
			if(logger.isDebugEnabled()){
				logger.debug("get coSession is null by coAppName["+coAppName+"], coSessionId["+coSessionId+"]");
			}
			return ;
		}
		coSession.setCoUserName(coUserName);
		if(logger.isDebugEnabled()){
			logger.debug("get coSession["+coSession+"] by gSessionId[" + ssoSessionId + "], coAppName["+coAppName+"], coSessionId["+coSessionId+"], coUserName["+coUserName+"]");
		}
		this.setSSOSessionToMem(ssoSession);
	}

	@Override
	public void updateAccessedTime(String ssoSessionId) {
		// Marks the session accessed and rewrites its remote record; for logged-in sessions the
		// user's login record is rewritten too with the logged-in interval. A null login record is
		// logged by setLoginInfoToMem and skipped.
		ISSOSession ssoSession = getSession(ssoSessionId);
		if (ssoSession==null) {
			return;
		}
		ssoSession.access();
		this.setSSOSessionToMem(ssoSession);
		if (ssoSession.isLogined()) {
			LoginInfo loginInfo = getLoginInfo(ssoSession.getLoginUserName());
			if(logger.isDebugEnabled()){
				logger.debug("update loginInfo["+loginInfo+"] in memcached by ssoSessionId["+ssoSessionId+"]");
			}
			this.setLoginInfoToMem(loginInfo);
		}
	}

	@Override
	public void setVerifyCode(String ssoSessionId, String verifyCode) {
		// The code is stored only in the remote store; an unknown id is ignored.
		ISSOSession ssoSession = getSession(ssoSessionId);
		if (ssoSession == null)
			return;
		ssoSession.setVerifyCode(verifyCode);
		setSSOSessionToMem(ssoSession);
	}

	@Override
	public void stop() {
		// The done flag is set before the interrupt, so the thread wakes from its sleep, sees the
		// flag and leaves its loop.
		noSqlClientWrapper.stop();
		this.threadCoIndexDone = true;
		threadCoIndex.interrupt();
		threadCoIndex = null ;
	}
	
	/**
	 * 定时检测清理废弃的coSession
	 *
	 */
	protected class BackgroundProcessorCoIndex implements Runnable{
		/**
		 * Runs pruning passes until stop() sets the done flag; any Throwable from a pass is logged
		 * and the loop goes on.
		 */
		@Override
		public void run() {
	        while(!threadCoIndexDone){
	            try {
	            	processExpiresCoIndex();
				} catch (Throwable e) {
					logger.error(e.getMessage(),e);
				}
	            
	            // The interval setting is in minutes, default 5: 5 * 60 * 1000L = 300000
	            // milliseconds. An interrupt is logged, and the loop condition then decides
	            // whether to continue.
	            try {
	            	/*清理线程睡眠单位毫秒*/
					Thread.sleep(idsCtx.getGlobalConfigMgr().getConfigValueAsInt("system.nosql.coindex.clean.inteval",5)*60*1000L);
				} catch (InterruptedException e) {
					logger.warn("interrrupted when sleep in BackgroundProcessorGuest.");
				}
	        }
		}
		
	}
	
	/**
	 * Removes local co-session index entries whose value is null or whose session id no longer
	 * resolves through getSession in either store. The empty check only logs, and an empty map
	 * gives an empty loop. The remote index is not touched here.
	 */
	@SuppressWarnings("unchecked")
	private void processExpiresCoIndex(){
		if(localCacheDatabase.getAllCoIndexSSOSessions() == null || localCacheDatabase.getAllCoIndexSSOSessions().size() == 0){
			if(logger.isDebugEnabled()){
				logger.debug("coSessionIndexs is empty, no need to clean .");
			}
		}
		// Works on an array copy of the entries so removals during the loop do not change what is
		// iterated; the raw Map.Entry array is why the unchecked warning is suppressed.
		Map.Entry<String, ISSOSession>[] entryArray = localCacheDatabase.getAllCoIndexSSOSessions().entrySet().toArray(new Map.Entry[0]);
		Map.Entry<String, ISSOSession>[] entries = entryArray;
		for (int i = 0, length = entryArray.length; i < length; i++) {
			Map.Entry<String, ISSOSession> keyValue = entries[i];
			if(logger.isDebugEnabled()){
				logger.debug("keyValue ["+keyValue+"]original ["+localCacheDatabase.getAllCoIndexSSOSessions()+"].");
			}
			ISSOSession ssoSession = keyValue.getValue();
			if(ssoSession==null){
				localCacheDatabase.removeCoSessionIndex(keyValue.getKey());
				if(logger.isDebugEnabled()){
					logger.debug("ssoSession["+ssoSession+"] is null ,remove ."+"keyValue ["+keyValue+"]original ["+localCacheDatabase.getAllCoIndexSSOSessions()+"].");
				}
				continue;
			}
			
			String ssoId = ssoSession.getId();
			// getSession tries logged-in and then guest records, remote before local, so an entry
			// is kept while either record can be read.
			ISSOSession cachedSSOSession = getSession(ssoId);
			if(cachedSSOSession==null){
				if(logger.isDebugEnabled()){
					logger.debug("cachedSSOSession is null by ssoId [" + ssoId + "], but this ssoSession exist in coAppIndexCachedLocal, remove it from coAppIndexCachedLocal.");
				}
				localCacheDatabase.removeCoSessionIndex(keyValue.getKey());
			}else{
				if(logger.isDebugEnabled()){
					logger.debug("cachedSSOSession["+cachedSSOSession+"] by ssoId ["+ssoId+"].");
				}
			}
		}
	}

	@Override
	public void start() {
		// The order matters: the local cacher is started with the wrapper, and the pruning thread
		// reads the local cacher, so each must exist before the next step.
		this.initNoSqlClientWrapper();
		this.initNoSqlLocalCacher();
		threadCoIndex = new Thread(new BackgroundProcessorCoIndex());
		threadCoIndex.setName("TRSIDS.CleanExpireCoIndex-"+idsCtx.hashCode());
		threadCoIndex.start();
	}
	
	private void initNoSqlLocalCacher(){
		// Defaults to EmptyCacher; a failed reflective load also ends in an EmptyCacher, so the
		// field is set before start(idsCtx, noSqlClientWrapper) is called.
		String cachedDatabaseImplementClass = idsCtx.getGlobalConfigMgr().getConfigValue("sys.nosql.cache.local.implement","com.calbedor.idm.model.session.EmptyCacher");
		if(logger.isDebugEnabled()){
			logger.debug("get cachedDatabaseImplementClass class: "+cachedDatabaseImplementClass);
		}
		try{
			this.localCacheDatabase = (ILocalCacher)Class.forName(cachedDatabaseImplementClass).newInstance();
		}catch (Throwable t) {
			logger.error("Load cachedDatabaseImplementClass["+cachedDatabaseImplementClass+"] error!",t);
		}
		if(localCacheDatabase==null){
			logger.error("Load localCacheDatabase class is null by cachedDatabaseImplementClass["+cachedDatabaseImplementClass+"], so new a ScheduleCacher instead");
			localCacheDatabase = new EmptyCacher();
		}
		localCacheDatabase.start(idsCtx,noSqlClientWrapper);
		if (logger.isDebugEnabled()) {
			logger.debug("start localCacheDatabase [" + localCacheDatabase
					+ "] by noSqlClientWrapper[" + noSqlClientWrapper + "], cachedDatabaseImplementClass[" + cachedDatabaseImplementClass + "].");
		}
	}

	@Override
	public void processExpiresLogin(long maxAge) {

	}

	@Override
	public void processExpiresGuest(long maxAge) {

	}

	@Override
	public void processLoginInfos() {
		
		// Removes from the local cacher each login record with zero or fewer global sessions; null
		// entries are skipped and remote records are left untouched.
		LoginInfo[] logins = this.findAllLoginInfos();
		for (int i = 0; i < logins.length; i++) {
			LoginInfo loginInfo = logins[i];
			if(loginInfo==null){
				continue;
			}
			//全局会话数量为0，
			if (loginInfo.globalSessionCount()<=0) {
				localCacheDatabase.removeLoginInfo( loginInfo.getUserName());
			}
		}
	}

	@Override
	public void setDbAccessor(IDBAccessor dbAccessor) {
	}
	
	private int findAllLoginInfosLocal() {
	    return localCacheDatabase.getAllLoginInfos().size();
	}

	@Override
	public LoginInfo[] findAllLoginInfos() {
		// Returns a zero-length array when the local map is empty; otherwise the map size is read
		// again for the copy, and toArray allocates a larger array if the map has grown.
		int global_size = findAllLoginInfosLocal();
	    LoginInfo[] loginInfos = new LoginInfo[global_size];
	    if (global_size <= 0)
	      return loginInfos;
	    loginInfos = (LoginInfo[])this.localCacheDatabase.getAllLoginInfos().values().toArray(new LoginInfo[this.localCacheDatabase.getAllLoginInfos().size()]);
	    return loginInfos;
	}

	@Override
	public void setListener(ISSODatabaseListener listener) {
	}
	
	/**
	 * 用户登录信息中，任一sessionId关联了指定应用时返回true
	 * @param loginInfo
	 * @param coAppName
	 * @return
	 */
	private boolean notContainApp(LoginInfo loginInfo,String coAppName){
		// Returns true as soon as one of the user's logged-in sessions contains the app. A null
		// record or iterator gives false, and ids whose session is not found are skipped.
		if(loginInfo==null){
			return false;
		}
		Iterator iter = loginInfo.listGlobalSessionId();
		if(iter==null){
			return false;
		}
		while (iter.hasNext()) {
		//用户对应的sessionId
		String globalSessionId = (String) iter.next();
		ISSOSession ssoSession = findByGlobalId(globalSessionId);
		
		//sesionId不存在，判断为未关联该应用
		if (ssoSession == null)
			continue;
		
		if(ssoSession.containsCoApp(coAppName)){
			return true;
		}
	}
	return false;
	}
	
	@SuppressWarnings("all")
	@Override
	public PagedList pagedLoginInfos(String coAppName, int startPos,
			int maxResult) {
		// An empty local map returns PagedList(0, 0, 0, empty list) whatever startPos and
		// maxResult were.
		if(localCacheDatabase.getAllLoginInfos()==null||localCacheDatabase.getAllLoginInfos().size()==0){
			
			logger.debug("get loginInfos["+localCacheDatabase.getAllLoginInfos()+"] map is empty, so return empty pagedList directly!");
			return new PagedList(0,0,0,new ArrayList());
		}
		int curPos = -1;
		List result = new ArrayList(maxResult);
		
		Object[] loginInfoObjs = localCacheDatabase.getAllLoginInfos().values().toArray();
		for (int i = 0; i < loginInfoObjs.length; i++) {
			LoginInfo loginInfo = (LoginInfo) loginInfoObjs[i];
			if(loginInfo==null){
				continue;
			}
			// With a non-empty app name, only records with at least one logged-in session
			// containing that app are counted.
			if(!StringHelper.isEmpty(coAppName)&&!notContainApp(loginInfo, coAppName)){
				continue;
			}
			curPos++;
			if(curPos < startPos)
				continue;
			// continue keeps counting past the page, so curPos + 1 is the number of matching
			// records.
			if(curPos - startPos >= maxResult)
				continue;
			result.add(loginInfo);
		}
		return new PagedList(startPos, maxResult, curPos + 1, result);
	}
	
	/**
	 * A null session is logged as an error; otherwise it goes to the local logged-in or guest map
	 * according to isLogined().
	 */
	private void setSSOSessionLocal(ISSOSession ssoSession){
		if (ssoSession == null) {
			logger.error("get ssoSession is null, can not cached it");
			return;
		}

		if (ssoSession.isLogined()) {
			localCacheDatabase.setLoginedSSOSession(ssoSession);
		} else {
			localCacheDatabase.setGuestSSOSession(ssoSession.getId(), ssoSession);
		}
	}

	@Override
	public void update(ISSOSession ssoSession) {
		// Writes the session to the remote store and then to the local cacher, each picking the
		// logged-in or guest slot from isLogined().
		if(ssoSession==null){
			return ;
		}
		this.setSSOSessionToMem(ssoSession);
		this.setSSOSessionLocal(ssoSession);
	}

	@Override
	public List getCachedServers() {
		// Delegates to the wrapper, so it needs start() to have run.
		return noSqlClientWrapper.getAvailableServers();
	}

	@Override
	public void reloadCachedServers() {
		noSqlClientWrapper.reload();
		
	}

	@Override
	public ILocalCacher getLocalCacher() {
		
		// Null until start() has run initNoSqlLocalCacher.
		return localCacheDatabase;
	}
	
}
