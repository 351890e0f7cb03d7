/*
 * Carries a snapshot of the server's service state for display: cluster and client connection
 * counts, socket settings, visit and concurrency statistics, and single-sign-on and cookie
 * settings. It performs no calculation; every value is set and read through plain accessors. The
 * connection and user counts in the first group are kept as strings, while the daily and
 * concurrency figures are ints, so callers format or parse them themselves. No field has a default
 * other than the language defaults: null strings, zero ints and false flags.
 */
package com.calbedor.idm.data.bo;

/**
 * 系统的当前服务状态
 */
public class ServerStatus {
  /**
   * 是否开启了集群
   */
  private String clusterMode;
  /**
   * IDM客户端使用Socket进行通讯，该属性表示客户端已经注册的数目
   */
  private String totalCoApps;

  /***
   * IDM客户端使用Socket,该属性表示当前客户端连接的数目
   */
  private String connectedCoApps;

  /**
   * 当前使用该idm系统登录过的用户数目(用户登录后才算一个登录用户，不算匿名用户)
   */
  private String loginCount;

  /**
   * 使用idm系统游客的数目
   */
  private String guestCount;

  /**
   * idm客户端与服务端通信时所使用的端口，通过该端口客户端能向服务端注册来连接使用idm系统
   */
  private String socketPort;
  /**
   * idm客户端与服务端通信所使用的编程语言类型
   */
  private String socketType;

  /**
   * 纪录用户的session时，所存储的地方
   */
  private String userMemaryType;

  /**
   * 日访问用户量
   */
  private int dayVisitedUsers;

  /**
   * 最大并发用户数
   */
  private int maxConcurrentUsers;

  /**
   * 平均并发用户数
   */
  private int averageConcurrentUsers;

  /**
   * 最大在线用户
   */
  private int maxOnlineUsers;

  /**
   * 平均在线用户
   */
  private int averageOnlineUsers;
  
  /**
   * 当日登录用户数
   */
  private int dayLoginedUsers;

  /**
   * Every accessor here is a plain read or write with no checks, so any string, including null or
   * a non-numeric count, is stored as given.
   */
  public String getClusterMode() {
    return clusterMode;
  }

  public void setClusterMode(String clusterMode) {
    this.clusterMode = clusterMode;
  }

  public String getTotalCoApps() {
    return totalCoApps;
  }

  public void setTotalCoApps(String totalCoApps) {
    this.totalCoApps = totalCoApps;
  }

  public String getConnectedCoApps() {
    return connectedCoApps;
  }

  public void setConnectedCoApps(String connectedCoApps) {
    this.connectedCoApps = connectedCoApps;
  }

  public String getLoginCount() {
    return loginCount;
  }

  public void setLoginCount(String loginCount) {
    this.loginCount = loginCount;
  }

  public String getGuestCount() {
    return guestCount;
  }

  public void setGuestCount(String guestCount) {
    this.guestCount = guestCount;
  }

  public String getSocketPort() {
    return socketPort;
  }

  public void setSocketPort(String socketPort) {
    this.socketPort = socketPort;
  }

  public String getSocketType() {
    return socketType;
  }

  public void setSocketType(String socketType) {
    this.socketType = socketType;
  }

  public String getUserMemaryType() {
    return userMemaryType;
  }

  public void setUserMemaryType(String userMemaryType) {
    this.userMemaryType = userMemaryType;
  }

  public int getDayVisitedUsers() {
    return dayVisitedUsers;
  }

  public void setDayVisitedUsers(int dayVisitedUsers) {
    this.dayVisitedUsers = dayVisitedUsers;
  }

  public int getMaxConcurrentUsers() {
    return maxConcurrentUsers;
  }

  public void setMaxConcurrentUsers(int maxConcurrentUsers) {
    this.maxConcurrentUsers = maxConcurrentUsers;
  }

  public int getAverageConcurrentUsers() {
    return averageConcurrentUsers;
  }

  public void setAverageConcurrentUsers(int averageConcurrentUsers) {
    this.averageConcurrentUsers = averageConcurrentUsers;
  }

  public int getMaxOnlineUsers() {
    return maxOnlineUsers;
  }

  public void setMaxOnlineUsers(int maxOnlineUsers) {
    this.maxOnlineUsers = maxOnlineUsers;
  }

  public int getAverageOnlineUsers() {
    return averageOnlineUsers;
  }

  public void setAverageOnlineUsers(int averageOnlineUsers) {
    this.averageOnlineUsers = averageOnlineUsers;
  }

/**
 * The daily logged-in count sits beside the daily visit count but is set independently; nothing
 * here keeps it at or below dayVisitedUsers.
 */
public int getDayLoginedUsers() {
	return dayLoginedUsers;
}

public void setDayLoginedUsers(int dayLoginedUsers) {
	this.dayLoginedUsers = dayLoginedUsers;
}

  /**
   * This second group of settings has no comments and no checks of its own; the booleans default
   * to false until set.
   */
  private String nodeKey;
  private String idmServerCharset;
  private String version;
  private String ssoUrl;
  private boolean running;
  private boolean supportSameDomainSSO;
  private String sDCommonCookieDomain;
  private String sDCommonCookiePath;
  private boolean appIsSupportSDSSO;
  private String sDIDSCookiePath;

  public String getNodeKey() {
    return nodeKey;
  }

  public void setNodeKey(String nodeKey) {
    this.nodeKey = nodeKey;
  }

  public String getIdmServerCharset() {
    return idmServerCharset;
  }

  public void setIdmServerCharset(String idmServerCharset) {
    this.idmServerCharset = idmServerCharset;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getSsoUrl() {
    return ssoUrl;
  }

  public void setSsoUrl(String ssoUrl) {
    this.ssoUrl = ssoUrl;
  }

  public boolean isRunning() {
    return running;
  }

  public void setRunning(boolean running) {
    this.running = running;
  }

  public boolean isSupportSameDomainSSO() {
    return supportSameDomainSSO;
  }

  public void setSupportSameDomainSSO(boolean supportSameDomainSSO) {
    this.supportSameDomainSSO = supportSameDomainSSO;
  }

  /**
   * The getter keeps a lowercase "s" after "get" so JavaBeans introspection names the property
   * sDCommonCookieDomain, matching the field; renaming it to getSDCommonCookieDomain would change
   * the property name to SDCommonCookieDomain and break anything binding by name.
   */
  public String getsDCommonCookieDomain() {
    return sDCommonCookieDomain;
  }

  public void setsDCommonCookieDomain(String sDCommonCookieDomain) {
    this.sDCommonCookieDomain = sDCommonCookieDomain;
  }

  public String getsDCommonCookiePath() {
    return sDCommonCookiePath;
  }

  public void setsDCommonCookiePath(String sDCommonCookiePath) {
    this.sDCommonCookiePath = sDCommonCookiePath;
  }

  /**
   * The "is" prefix with the boolean type makes the bean property appIsSupportSDSSO.
   */
  public boolean isAppIsSupportSDSSO() {
    return appIsSupportSDSSO;
  }

  public void setAppIsSupportSDSSO(boolean appIsSupportSDSSO) {
    this.appIsSupportSDSSO = appIsSupportSDSSO;
  }

  /**
   * Same naming rule as the other getters here: the lowercase "s" makes the bean property
   * sDIDSCookiePath.
   */
  public String getsDIDSCookiePath() {
    return sDIDSCookiePath;
  }

  public void setsDIDSCookiePath(String sDIDSCookiePath) {
    this.sDIDSCookiePath = sDIDSCookiePath;
  }
}
