/*
 * Keeps an in-memory copy of login records and SSO sessions held in a NoSQL store, refreshed by a
 * background thread. start() stores the context, launches the reloader thread and then records the
 * store wrapper. Each round, the thread sleeps for the configured interval, lists every cached
 * key, sorts each entry into one of four maps by key prefix, and swaps the new maps in whole. The
 * getAll methods hand out whichever map is current, and stop() sets the volatile flag and
 * interrupts the thread to end the loop.
 */
package com.calbedor.idm.model.session;

import com.calbedor.idm.data.bo.LoginInfo;
import com.calbedor.idm.data.bo.SSOSession;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.nosql.INoSqlClientWrapper;
import com.calbedor.idm.util.StringHelper;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ScheduleCacher implements ILocalCacher
{
  private static final Logger logger = Logger.getLogger(ScheduleCacher.class);
  // 登录账户信息 key 用户名称
  private Map<String, LoginInfo> loginInfos = new Hashtable<String, LoginInfo>();
  // 系统联合会话索引 Key SSO会话ID
  private Map<String, ISSOSession> coSessionIndexs = new Hashtable<String, ISSOSession>();
  // 用户登录的会话信息 Key SSO会话ID
  private Map<String, ISSOSession> loginedSSOSessions = new Hashtable<String, ISSOSession>();
  //匿名会话 key会话ID
  private Map<String, ISSOSession> anonySSOSessions = new Hashtable<String, ISSOSession>();
  //定时加载缓存的线程
  private Thread reloadThread;
  /**
   * Volatile so the reloader thread sees the flag that stop() sets from another thread; the loop
   * checks it only between reload rounds.
   */
  private volatile boolean reloadThreadDone = false;
  private IDSContext idsCtx;
  private INoSqlClientWrapper noSqlClientWrapper;

  @Override
  public void start(IDSContext idsCtx)
  {
    // Passes no store wrapper, so each reload round throws when it lists keys; the Throwable catch
    // in the loop logs this and the thread keeps running.
    start(idsCtx, null);
  }

  public void stop()
  {
    this.reloadThreadDone = true;
    // Interrupting wakes the reloader from its sleep; it logs the interruption, runs one more
    // load, then sees the flag and leaves the loop.
    this.reloadThread.interrupt();
    this.reloadThread = null;
  }

  public void setGuestSSOSession(String ssoSessionId, ISSOSession ret)
  {
  }

  @Override
  public void setCoSessionIndex(String coSessionKey, ISSOSession ssoSession)
  {
  }

  @Override
  public void setLoginedSSOSession(ISSOSession ssoSession)
  {
  }

  @Override
  public void setLoginInfo(LoginInfo loginInfo)
  {
  }
  @Override
  public ISSOSession getLoginedSession(String ssoSessionid)
  {
    return null;
  }

  @Override
  public ISSOSession getGuestSession(String ssoSessionId)
  {
    return null;
  }

  @Override
  public ISSOSession getSession(String coAppName, String coSessionId)
  {
    return null;
  }

  @Override
  public LoginInfo getLoginInfo(String loginUserName)
  {
    return null;
  }

  @Override
  public void removeGuestSSOSession(String ssoSessionId)
  {
  }

  @Override
  public void removeLoginInfo(String loginUserName)
  {
  }

  @Override
  public void removeLoginedSSOSession(String ssoSessionId)
  {
  }

  @Override
  public void removeCoSessionIndex(String coAppName, String coSessionId)
  {
  }

  @Override
  public void removeCoSessionIndex(String key)
  {
  }

  public Map<String, ISSOSession> getAllLoginedSSOSessions()
  {
    // Returns the live map, not a copy; the next reload points the field at a new map, so a
    // reference a caller kept still holds the older snapshot.
    return this.loginedSSOSessions;
  }

  public Map<String, ISSOSession> getAllGuestSSOSessions()
  {
    return this.anonySSOSessions;
  }

  public Map<String, ISSOSession> getAllCoIndexSSOSessions()
  {
    return this.coSessionIndexs;
  }

  public Map<String, LoginInfo> getAllLoginInfos()
  {
    return this.loginInfos;
  }

  public void start(IDSContext idsCtx, final INoSqlClientWrapper noSqlClientWrapper)
  {
    this.idsCtx = idsCtx;
    // 定时重加载 登录信息用户列表，默认每隔10分钟重新加载一次
    this.reloadThread = new Thread(new CacheReloader());
    // The context's hash code in the name ties this reloader thread to its context instance in
    // logs and thread dumps.
    this.reloadThread.setName(new StringBuilder("TRSIDS.NoSqlCacheReloader-").append(idsCtx.hashCode()).toString());
    this.reloadThread.start();
    // The wrapper is assigned after the thread starts; the reloader first reads it only after one
    // full sleep interval.
    this.noSqlClientWrapper = noSqlClientWrapper;
    logger.info(new StringBuilder("start nosql sheduleCacher with reloadThread[").append(this.reloadThread).append("], noSqlClientWrapper[").append(noSqlClientWrapper).append("] successfully!").toString());
  }

  /**
   * Body of the reload thread; it reads the outer cacher's wrapper and context and replaces its
   * four maps.
   */
  private class CacheReloader
      implements Runnable
  {
    public CacheReloader()
    {
    }

    public void run()
    {
      while (!ScheduleCacher.this.reloadThreadDone)
      {
        try
        {
          // The interval is read from config on every round, in minutes with a default of 10: 10 *
          // 60 * 1000L gives 600000 ms. The first load happens only after one full interval.
          Thread.sleep(ScheduleCacher.this.idsCtx.getGlobalConfigMgr().getConfigValueAsInt("system.nosql.logininfo.reload.inteval", 10) * 60 * 1000L);
        }
        catch (InterruptedException e)
        {
          // An interrupt does not end the loop; control falls through to a load, and the flag then
          // decides whether another round runs.
          ScheduleCacher.logger.error("run error while sleep", e);
        }
        try
        {
          loadCachedDataInNosql();
        }
        catch (Throwable e) {
          // Catching Throwable keeps one failed round from ending the thread; the maps stay as
          // they were before that round.
          ScheduleCacher.logger.error("run error while list loginInfos in memcached", e);
        }
      }
    }

    /**
     * Builds four fresh maps from the store and assigns them to the cacher only after the whole
     * pass finishes, so entries that have left the store drop out of the cache.
     */
    private void loadCachedDataInNosql()
    {
      Map<String, LoginInfo> tempLoginInfos = new Hashtable<String, LoginInfo>();
      Map<String, ISSOSession> tempLoginedSSOSessions = new Hashtable<String, ISSOSession>();
      Map<String, ISSOSession> tempAnonySSOSessions = new Hashtable<String, ISSOSession>();
      Map<String, ISSOSession> tempCoSessionIndexs = new Hashtable<String, ISSOSession>();
      long beginTimeToListCachedKey = System.currentTimeMillis();
      if (ScheduleCacher.logger.isDebugEnabled())
      {
        ScheduleCacher.logger.debug(new StringBuilder().append("begin to get allCachedKeys by noSqlClientWrapper[").append(ScheduleCacher.this.noSqlClientWrapper).append("]").toString());
      }
      List<String> allCachedKeys = ScheduleCacher.this.noSqlClientWrapper.listAllCachedKeys();
      if (ScheduleCacher.logger.isDebugEnabled())
      {
        ScheduleCacher.logger.debug(new StringBuilder("finish to get allCachedKeys size[").append(allCachedKeys.size()).append("], timeUsed[").append(System.currentTimeMillis() - beginTimeToListCachedKey).append("] by noSqlClientWrapper[").append(ScheduleCacher.this.noSqlClientWrapper).append("]").toString());
      }

      // An empty or missing key list leaves the current maps untouched rather than clearing them.
      if ((allCachedKeys == null) || (allCachedKeys.size() == 0))
      {
        ScheduleCacher.logger.warn(new StringBuilder("get allCachedKeys[").append(allCachedKeys).append("] is empty, so return directly!").toString());
        return;
      }
      if (ScheduleCacher.logger.isDebugEnabled()) {
        ScheduleCacher.logger.debug(new StringBuilder("get allCachedKeys size[").append(allCachedKeys.size()).append("] by noSqlClientWrapper[").append(ScheduleCacher.this.noSqlClientWrapper).append("]").toString());
      }
      long beginTimeToTraverseCachedKey = System.currentTimeMillis();
      String loginUserPrefix = "TRSIDS_lu_";
      String loginSSOSessionPrefix = "TRSIDS_ls_";
      String anonySSOSessionPrefix = "TRSIDS_as_";
      String coIndexSSOSessionPrefix = "TRSIDS_ci_";
      for (String cachedKey : allCachedKeys)
      {
        if (ScheduleCacher.logger.isDebugEnabled())
        {
          ScheduleCacher.logger.debug(new StringBuilder().append("get nosql cachedKey[").append(cachedKey).append("]").toString());
        }
        if (StringHelper.isEmpty(cachedKey))
        {
          continue; }
        String cachedDataAsJson = (String)ScheduleCacher.this.noSqlClientWrapper.get(cachedKey);

        // Example: a key such as TRSIDS_lu_xyz is parsed as a LoginInfo and stored under the user
        // name read from its JSON, not under the store key.
        if (cachedKey.startsWith(loginUserPrefix))
        {
          LoginInfo loginInfo = null;
          try
          {
            loginInfo = new LoginInfo(cachedDataAsJson);
          }
          catch (IdMException e)
          {
            if (ScheduleCacher.logger.isDebugEnabled())
            {
              ScheduleCacher.logger.debug(new StringBuilder("run error while new loginInfo by loginInfoAsJson[").append(cachedDataAsJson).append("]").toString(), e);
            }
            // Unparseable entries are skipped, and the parse failure is logged only at debug
            // level.
            continue;
          }
          if ((loginInfo == null) || (StringHelper.isEmpty(loginInfo.getUserName())))
          {
            continue;
          }
          tempLoginInfos.put(loginInfo.getUserName(), loginInfo);
        }

        // Login-user keys also reach this check; since they carry none of the session prefixes,
        // they move on to the next key here.
        if ((!cachedKey.startsWith(loginSSOSessionPrefix)) && 
          (!cachedKey.startsWith(anonySSOSessionPrefix)) && 
          (!cachedKey.startsWith(coIndexSSOSessionPrefix)))
          continue;
        SSOSession ssoSession = null;
        try {
          // Session maps are keyed by the id parsed from the JSON, not by the store key, so two
          // keys holding the same session id keep only the one read last.
          ssoSession = new SSOSession("", cachedDataAsJson);
        } catch (IdMException e) {
          if (ScheduleCacher.logger.isDebugEnabled()) {
            ScheduleCacher.logger.debug(new StringBuilder("run error while new SSOSession by cachedDataAsJson[").append(cachedDataAsJson).append("]").toString(), e);
          }
          continue;
        }
        if ((ssoSession == null) || (StringHelper.isEmpty(ssoSession.getId())))
        {
          continue;
        }
        // The three session prefixes are the same length and differ, so a key can match at most
        // one of these puts.
        if (cachedKey.startsWith(loginSSOSessionPrefix))
        {
          tempLoginedSSOSessions.put(ssoSession.getId(), ssoSession);
        }
        if (cachedKey.startsWith(anonySSOSessionPrefix))
        {
          tempAnonySSOSessions.put(ssoSession.getId(), ssoSession);
        }
        if (!cachedKey.startsWith(coIndexSSOSessionPrefix)) continue;
        tempCoSessionIndexs.put(ssoSession.getId(), ssoSession);
      }

      // Each map is replaced by reference, not merged with the previous contents.
      ScheduleCacher.this.loginInfos = tempLoginInfos;
      ScheduleCacher.this.loginedSSOSessions = tempLoginedSSOSessions;
      ScheduleCacher.this.anonySSOSessions = tempAnonySSOSessions;
      ScheduleCacher.this.coSessionIndexs = tempCoSessionIndexs;
      if (ScheduleCacher.logger.isDebugEnabled())
      {
        ScheduleCacher.logger.debug(new StringBuilder("get loginInfos.size[").append(ScheduleCacher.this.loginInfos.size()).append("], loginedSSOSessions.size[").append(ScheduleCacher.this.loginedSSOSessions.size()).append("], anonySSOSessions.size[").append(ScheduleCacher.this.anonySSOSessions.size()).append("], coSessionIndexs.size[").append(ScheduleCacher.this.coSessionIndexs.size()).append("], timeUsed[").append(System.currentTimeMillis() - beginTimeToTraverseCachedKey).append("]").toString());
      }
    }
  }
}
