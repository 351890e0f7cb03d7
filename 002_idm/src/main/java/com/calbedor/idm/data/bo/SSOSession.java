/*
 * Holds one single sign-on session: its id, login state, client details and a table of
 * per-application sub-sessions (CoSession) keyed by application name plus sub-session id, with a
 * parallel set of application names. setLoginUserName is the only place that sets the logged-in
 * flag and sets the session type to match. toJSON writes the whole state, co-sessions included, to
 * a string that the two-argument constructor reads back. addCoSession and removeCoSession keep the
 * sub-session table and the name set in step. The guest and login views are filtered from the same
 * table by each sub-session's timeoutFlag.
 */
package com.calbedor.idm.data.bo;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.session.ISSOSession;
import com.calbedor.idm.util.StringHelper;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * SSO Session(会话)实现类
 */
public class SSOSession implements ISSOSession, Serializable {
  private static final Logger LOG = Logger.getLogger(SSOSession.class);
  public static final String SESSION_TYPE_LOGINED = "logined";
  public static final String SESSION_TYPE_ANONYMOUS = "anonymous";
  /**
   * Both intervals are minutes; getMaxInactiveInterval picks 480 for a logged-in session and 30
   * for an anonymous one.
   */
  public static final int ANONYMOUS_MAX_INACTIVEINTERVAL = 30;
  public static final int LOGINED_DEF_INACTIVEINTERVAL = 480;
  /**
   * A session id shorter than this is rejected by the one-argument constructor.
   */
  private static final int SSOID_MINLENGTH = 8;
  private static final long serialVersionUID = -5446886598532972659L;

  /**
   * 匿名用户的userName
   */
  public static final String ANONYMOUS_NAME = "";

  private String id;

  private long creationTime;
  private long lastAccessedTime;

  /**
   * 是否登录
   */
  private boolean isLogined = false;

  /**
   * 登录时用户登录名 只有登录用户需要设置
   */
  private String loginUserName;

  private String loginUserSource;

  public String nickName;

  /**
   * 登录方式 if this session is logined ,this two field have effect
   */
  private int loginManner;

  /**
   * 证书
   */
  private String certPem;

  /**
   * 客户端IP地址
   */
  private String clientIP;

  /**
   * Kept in step with isLogined by setLoginUserName, but setSessionType and the JSON constructor
   * can set it to any string.
   */
  private String sessionType;
  /**
   * Map<coAppName+coSessionId,CoSession>
   */
  private Map coSessions;

  /**
   * {coAppName1,coAppName2,......,coAppNamen}
   */
  private Set coAppNames;

  /**
   * 二次认证标识
   */
  private String verifyCode;
  /**
   * Starts true and becomes false on the first access(); the JSON constructor restores it,
   * defaulting to false when the key is absent.
   */
  private boolean isNew = true;
  
  private int passwordErrorTimes;

  /** 登录用户的语言, 如 zh_CN */
  private String language;
  
  /**
   * Leaves coSessions and coAppNames null; of the methods here only toJSON checks for a null
   * coSessions map, so callers must call setCoSessions before using the co-session methods.
   */
  protected SSOSession() {
  }

  public SSOSession(String sessionId) {
    // For example, a 7-character id such as "abc1234" is logged and rejected; "abcd1234" (8
    // characters) is accepted.
    if (sessionId == null || sessionId.length() < SSOID_MINLENGTH) {
      IllegalArgumentException e = new IllegalArgumentException("sessionId:(" + sessionId + ")");
      LOG.error("ssoSessionId is : " + sessionId + ", cannot create a SSOSession by this ssoSessioId", e);
      throw e;
    }
    id = sessionId;
    this.coSessions = new Hashtable();
    this.coAppNames = new HashSet();
    // Creation and last access start at the same instant, so a new session has not been idle at
    // all.
    this.lastAccessedTime = this.creationTime = System.currentTimeMillis();
    this.sessionType = SESSION_TYPE_ANONYMOUS;
  }

  /**
   * 由 toJSON() 的结果还原, 用于读取NoSQL缓存中的会话; sessionId 为空时取JSON中的id.
   * JSON为空或不合法时抛出 IdMException.
   */
  public SSOSession(String sessionId, String json) throws IdMException {
    if (StringHelper.isEmpty(json)) {
      throw new IdMException("empty ssoSession json, sessionId=" + sessionId);
    }
    try {
      JSONObject obj = JSONObject.fromObject(json);
      // An explicit non-empty sessionId takes precedence over the stored one; with an empty
      // argument and no "id" key, optString gives an empty id.
      this.id = StringHelper.isEmpty(sessionId) ? obj.optString("id") : sessionId;
      // This must run before the sessionType line: it derives isLogined and a default type from
      // the user name, and the stored sessionType then overrides that default when the key is
      // present.
      setLoginUserName(obj.optString("loginUserName"));
      this.sessionType = obj.optString("sessionType", this.sessionType);
      this.creationTime = obj.optLong("creationTime");
      this.lastAccessedTime = obj.optLong("lastAccessedTime");
      this.loginUserSource = obj.optString("loginUserSource", null);
      this.nickName = obj.optString("nickName", null);
      this.loginManner = obj.optInt("loginManner");
      this.certPem = obj.optString("certPem", null);
      this.clientIP = obj.optString("clientIP", null);
      this.verifyCode = obj.optString("verifyCode", null);
      this.isNew = obj.optBoolean("isNew");
      this.passwordErrorTimes = obj.optInt("passwordErrorTimes");
      this.language = obj.optString("language", null);
      this.coSessions = new Hashtable();
      this.coAppNames = new HashSet();
      JSONArray array = obj.optJSONArray("coSessions");
      // The array != null test lets JSON without a "coSessions" key produce an empty table instead
      // of failing.
      for (int i = 0; array != null && i < array.size(); i++) {
        JSONObject co = array.getJSONObject(i);
        CoSession coSession = new CoSession();
        coSession.coAppName = co.optString("coAppName");
        coSession.coSessionId = co.optString("coSessionId");
        coSession.coUserName = co.optString("coUserName", null);
        coSession.loginUserName = co.optString("loginUserName", null);
        coSession.timeoutFlag = co.optBoolean("timeoutFlag");
        coSession.loginTime = co.optLong("loginTime");
        coSession.sessCookieName = co.optString("sessCookieName", null);
        coSession.SSOSessionId = co.optString("SSOSessionId", null);
        // The key is rebuilt the same way addCoSession builds it, e.g. app "mail" with sub-session
        // "S1" becomes "mailS1", so later lookups by app and id find it.
        coSessions.put(coSession.coAppName + coSession.coSessionId, coSession);
        coAppNames.add(coSession.coAppName);
      }
    } catch (JSONException e) {
      // Any parse or type error becomes an IdMException carrying the raw JSON.
      throw new IdMException("invalid ssoSession json: " + json, e);
    }
  }

  /**
   * 会话及其CoSession的JSON形式, 可由 SSOSession(String, String) 还原
   */
  public String toJSON() {
    JSONObject obj = new JSONObject();
    // isLogined is not written; the reading constructor rebuilds it from loginUserName.
    obj.put("id", id);
    obj.put("loginUserName", loginUserName);
    obj.put("sessionType", sessionType);
    obj.put("creationTime", creationTime);
    obj.put("lastAccessedTime", lastAccessedTime);
    obj.put("loginUserSource", loginUserSource);
    obj.put("nickName", nickName);
    obj.put("loginManner", loginManner);
    obj.put("certPem", certPem);
    obj.put("clientIP", clientIP);
    obj.put("verifyCode", verifyCode);
    obj.put("isNew", isNew);
    obj.put("passwordErrorTimes", passwordErrorTimes);
    obj.put("language", language);
    JSONArray array = new JSONArray();
    // Falls back to an empty map so a session built by the protected constructor can still be
    // serialized, with an empty coSessions array.
    for (Object value : (coSessions == null ? Collections.EMPTY_MAP : coSessions).values()) {
      CoSession coSession = (CoSession) value;
      JSONObject co = new JSONObject();
      co.put("coAppName", coSession.coAppName);
      co.put("coSessionId", coSession.coSessionId);
      co.put("coUserName", coSession.coUserName);
      co.put("loginUserName", coSession.loginUserName);
      co.put("timeoutFlag", coSession.timeoutFlag);
      co.put("loginTime", coSession.loginTime);
      co.put("sessCookieName", coSession.sessCookieName);
      co.put("SSOSessionId", coSession.SSOSessionId);
      array.add(co);
    }
    obj.put("coSessions", array);
    return obj.toString();
  }

  public String getId() {
    return id;
  }

  public boolean isLogined() {
    return this.isLogined;
  }

  public void setCreationTime(long creationTime) {
    this.creationTime = creationTime;
  }

  public long getLastAccessedTime() {
    return lastAccessedTime;
  }

  /**
   * Only moves lastAccessedTime forward to now; creationTime is left alone.
   */
  public void access() {
    this.lastAccessedTime = System.currentTimeMillis();
    this.isNew = false;
  }

  public String getLoginUserName() {
    return loginUserName;
  }

  /**
   * Null and "" both count as anonymous, so passing an empty name logs the session out and resets
   * its type to anonymous.
   */
  public void setLoginUserName(String userName) {
    if (userName == null || "".equals(userName)) {
      this.isLogined = false;
      this.sessionType = SESSION_TYPE_ANONYMOUS;
    } else {
      this.isLogined = true;
      this.sessionType = SESSION_TYPE_LOGINED;
    }
    loginUserName = userName;
  }

  /**
   * 返回用户来源，未设置时默认为内部用户
   * 
   * @return
   */
  public String getLoginUserSource() {
    // Lazily stores the default, so after the first call the field itself holds "ids_internal" and
    // toJSON writes that value.
    if (StringHelper.isEmpty(loginUserSource)) {
      loginUserSource = "ids_internal";
    }
    return loginUserSource;
  }

  public void setLoginUserSource(String loginUserSource) {
    this.loginUserSource = loginUserSource;
  }

  public String getClientIP() {
    return clientIP == null ? "" : clientIP;
  }

  /**
   * 只在首次调用时生效
   */
  public void setClientIP(String clientIP) {
    // The first call wins, even one with null, because null is stored as ""; a later call with a
    // real address then changes nothing.
    if (this.clientIP == null) {
      this.clientIP = clientIP == null ? "" : clientIP;
    }
  }

  public int getLoginManner() {
    return loginManner;
  }

  public void setLoginManner(int loginManner) {
    this.loginManner = loginManner;
  }

  public String getCertPem() {
    return certPem;
  }

  public void setCertPem(String certPem) {
    this.certPem = certPem;
  }

  public long getCreationTime() {
    return this.creationTime;
  }

  public CoSession getCoSession(String coApp, String coSessionId) {
    // An empty application or sub-session id returns null after a warning, without touching the
    // table.
    if (StringHelper.isEmpty(coApp) || StringHelper.isEmpty(coSessionId)) {
      LOG.warn("empty string! coApp=" + coApp + ", coSessId=" + coSessionId);
      return null;
    }
    return (CoSession) coSessions.get(coApp + coSessionId);
  }

  public void removeCoSession(String coAppName, String coSessionId) {
    if (coAppName == null || coAppName.length() == 0) {
      return;
    }
    // The empty-name check above guards only coAppName; a null coSessionId is still concatenated
    // into the key as "null".
    if (coSessions.containsKey(coAppName + coSessionId)) {
      coSessions.remove(coAppName + coSessionId);
    }
    // The application name is dropped from coAppNames only when no sub-session for it is left, so
    // containsCoApp stays true while any remains.
    if (listCoSessions(coAppName).size() == 0) {
      coAppNames.remove(coAppName);
    }
  }

  public List listCoSessions() {
    List result = new ArrayList();
    Collection coSessionValues = coSessions.values();
    Iterator iter = coSessionValues.iterator();
    while (iter.hasNext()) {
      CoSession coSession = (CoSession) iter.next();
      result.add(coSession);
    }
    return result;
  }

  public CoSession[] listCoSessionsAsArray() {
    Collection collections = coSessions.values();
    return (CoSession[]) collections.toArray(new CoSession[collections.size()]);
  }

  /**
   * Scans every sub-session and matches by exact application name; the result can be empty but
   * never null.
   */
  public List listCoSessions(String coAppName) {
    List result = new ArrayList(2);
    Iterator iter = coSessions.values().iterator();
    while (iter.hasNext()) {
      CoSession coSession = (CoSession) iter.next();
      if (coSession.getCoAppName().equals(coAppName)) {
        result.add(coSession);
      }
    }
    return result;
  }

  /**
   * 返回用户登录过的CoSession,可根据CoSession获取用户的CoAppName & CoUserName
   * 
   * @return
   */
  public List listLoginCoSessions() {
    List result = new ArrayList();
    Iterator iter = coSessions.values().iterator();
    while (iter.hasNext()) {
      CoSession coSession = (CoSession) iter.next();
      // timeoutFlag false marks a login sub-session (addLoginCoSession), true a guest one
      // (addGuestCoSession).
      if (!coSession.timeoutFlag) {
        result.add(coSession);
      }
    }
    return result;
  }

  /**
   * 返回访客CoSession列表
   * 
   * @return
   */
  public List listGuestCoSessions() {
    List result = new ArrayList();
    Iterator iter = coSessions.values().iterator();
    while (iter.hasNext()) {
      CoSession coSession = (CoSession) iter.next();
      if (coSession.timeoutFlag) {
        result.add(coSession);
      }
    }
    return result;
  }

  public List listCoAppNames() {
    List result = new ArrayList();
    Iterator iter = coAppNames.iterator();
    while (iter.hasNext()) {
      String coAppName = (String) iter.next();
      result.add(coAppName);
    }
    return result;
  }

  /**
   * One entry per login sub-session, so an application with two login sub-sessions appears twice.
   */
  public List listLoginCoAppNames() {
    List loginedCoSessionsList = listLoginCoSessions();
    List loginedCoAppNames = new ArrayList();
    for (int i = 0; i < loginedCoSessionsList.size(); i++) {
      CoSession coSession = (CoSession) loginedCoSessionsList.get(i);
      if (!coSession.timeoutFlag) {
        loginedCoAppNames.add(coSession.getCoAppName());
      }
    }
    return loginedCoAppNames;
  }

  /**
   * Returns each guest application once (the set removes repeats), and only if isLogined also
   * finds a login sub-session for that same application.
   */
  public List listGuestCoAppNames() {
    // 1.先拿到所有的访客CoSession
    List guestCoSessionsList = listGuestCoSessions();
    Set guestCoAppNames = new HashSet();
    List guestCoAppNamesList = new ArrayList();
    for (int i = 0; i < guestCoSessionsList.size(); i++) {
      CoSession coSession = (CoSession) guestCoSessionsList.get(i);
      if (coSession.timeoutFlag) {
        if (this.isLogined(coSession.getCoAppName())) {
          guestCoAppNames.add(coSession.getCoAppName());
        }
      }
    }
    Iterator iter = guestCoAppNames.iterator();
    while (iter.hasNext()) {
      String coAppName = (String) iter.next();
      guestCoAppNamesList.add(coAppName);
    }
    return guestCoAppNamesList;
  }

  /**
   * 判断用户在当前的 coAppName 是否处在登录状态
   * 
   * @param coAppName
   */
  public boolean isLogined(String coAppName) {
    // Builds the list of applications that have a login sub-session and checks membership; a null
    // coAppName gives false.
    List loginedCoSessionsList = listLoginCoSessions();
    List loginedCoAppNames = new ArrayList();
    for (int i = 0; i < loginedCoSessionsList.size(); i++) {
      CoSession coSession = (CoSession) loginedCoSessionsList.get(i);
      if (!coSession.timeoutFlag) {
        loginedCoAppNames.add(coSession.getCoAppName());
      } else {
        LOG.warn("No logined coSession this moment");
      }
    }
    return loginedCoAppNames.contains(coAppName);
  }

  // 是否包含CoApp而不是CoSession
  public boolean containsCoApp(String coAppName) {
    if (coAppName == null) {
      return false;
    }
    // Checks the name set, not the table, so the answer follows what addCoSession and
    // removeCoSession have recorded.
    return coAppNames.contains(coAppName);
  }

  public void addLoginCoSession(String coAppName, String coSessId, String coUserName) {
    addCoSession(coAppName, coSessId, coUserName, false, System.currentTimeMillis());
  }
  
  public void addGuestCoSession(String coAppName, String coSessId, String coUserName) {
    addCoSession(coAppName, coSessId, coUserName, true, System.currentTimeMillis());
  }

  /**
   * 添加或更新 CoSession
   * 
   * @param coAppName
   * @param coSessionId
   * @param coUserName
   * @param timeout
   * @param time
   */
  private void addCoSession(String coAppName, String coSessionId, String coUserName, boolean timeout, long time) {
    if (StringHelper.isEmpty(coAppName) || StringHelper.isEmpty(coSessionId)) {
      LOG.warn("empty string! coApp=" + coAppName + ", coSessId=" + coSessionId);
      return;
    }
    // The name is recorded before the lookup, so the set holds the application whether the
    // sub-session is new or updated.
    this.coAppNames.add(coAppName);
    Object obj = coSessions.get(coAppName + coSessionId);
    CoSession coSession;
    // An existing entry is updated in place and keeps its sessCookieName, loginUserName and
    // SSOSessionId; only a missing one is created and stored.
    if (obj instanceof CoSession) {
      coSession = (CoSession) obj;
    } else {
      coSession = new CoSession();
      coSession.coAppName = coAppName;
      coSession.coSessionId = coSessionId;
      coSessions.put((coAppName + coSessionId), coSession);
    }
    // Calling again with the other flag turns a guest sub-session into a login one or back, and
    // refreshes its loginTime.
    coSession.coUserName = coUserName;
    coSession.timeoutFlag = timeout;
    coSession.loginTime = time;
    LOG.debug("coSession: " + coSession + ", coAppName: " + coAppName + ", coSessionId: " + coSessionId + ", coUserName: " + coUserName);
    // Keeps lastAccessedTime from moving backwards when an older time is recorded.
    if (time > lastAccessedTime) {
      lastAccessedTime = time;
    }
  }

  public String getGlobalId() {
    return getId();
  }

  public int getLoginBy() {
    return getLoginManner();
  }

  public void setCoSessionCookieName(String coAppName, String coSessionId, String sessCookieName) {
    CoSession coSession = this.getCoSession(coAppName, coSessionId);
    if (coSession != null) {
      coSession.sessCookieName = sessCookieName;
    }
  }

  public void setLoginBy(int authCa) {
    setLoginManner(authCa);

  }

  public String getCoUserName(String coAppName, String coSessionId) {
    CoSession coSession = this.getCoSession(coAppName, coSessionId);
    if (coSession == null) {
      return null;
    }
    return coSession.getCoUserName();
  }

  /**
   * 获取session的有效持续时间(分钟) 如果session是登录用户创建的，该值为LOGINED_DEF_INACTIVEINTERVAL
   * 如果session是匿名创建的，该值为ANONYMOUS_MAX_INACTIVEINTERVAL
   */
  public int getMaxInactiveInterval() {
    return isLogined() ? LOGINED_DEF_INACTIVEINTERVAL : ANONYMOUS_MAX_INACTIVEINTERVAL;
  }

  public boolean isNew() {
    return isNew;
  }


  public void dump(PrintStream out) {
    out.println(">>>>>(ssoSession,creationTime,lastAccessedTime):" + this.id + "," + this.creationTime + "," + this.lastAccessedTime);
    List coSessions = listCoSessions();
    out.print(">>>>>coSessions:");
    for (Iterator i = coSessions.iterator(); i.hasNext();) {
      CoSession coSession = (CoSession) i.next();
      out.print("(" + coSession.getCoAppName() + "," + coSession.getCoSessionId() + ")");
    }
    out.println("\n");
  }

  /**
   * 返回当前 SSOSession 关联的 CoSession 数量
   */
  public int getCoSessionCount() {
    return coSessions.size();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(64);
    sb.append('[').append(super.toString()).append(": ").append("id=").append(this.id);
    sb.append(", logined=").append(this.isLogined);
    sb.append(", loginUser=").append(this.loginUserName);
    sb.append(", ip=").append(this.clientIP);
    sb.append(", creationTime=").append(this.creationTime);
    sb.append(", lastAccessedTime=").append(this.lastAccessedTime);
    sb.append(", sessionType=").append(this.sessionType).append(']');
    sb.append(", verifyCode=").append(this.verifyCode).append(']');
    return sb.toString();
  }

  public String getVerifyCode() {
    return verifyCode;
  }

  public void setVerifyCode(String verifyCode) {
    this.verifyCode = verifyCode;
  }

  public String getSessionType() {
    return sessionType;
  }

  public void setSessionType(String sessionType) {
    this.sessionType = sessionType;
  }

  /**
   * Replaces only the table; coAppNames is not rebuilt, so containsCoApp and listCoAppNames keep
   * their previous contents.
   */
  public void setCoSessions(Hashtable coSessions) {
    this.coSessions = coSessions;
  }


  public String getNickName() {
    return nickName;
  }

  public void setNickName(String nickName) {
    this.nickName = nickName;
  }

  public int getPasswordErrorTimes() {
    return passwordErrorTimes;
  }

  public void setPasswordErrorTimes(int passwordErrorTimes) {
    this.passwordErrorTimes = passwordErrorTimes;
  }
  
  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public Locale getLocale() {
    if (StringHelper.isEmpty(language)) {
      return null;
    }
    // Splits on "_" or "-": "zh_CN" gives Locale("zh","CN"), "en-US" gives Locale("en","US"), "fr"
    // gives Locale("fr"); parts after the second are ignored.
    String[] parts = language.split("[_-]");
    return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
  }
}
