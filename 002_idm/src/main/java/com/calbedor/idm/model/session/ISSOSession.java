/*
 * Holds one SSO session's login state, client details and the co-application sessions attached to
 * it, each addressed by application name plus co-session id.
 */
package com.calbedor.idm.model.session;

import com.calbedor.idm.data.bo.CoSession;

import java.io.PrintStream;
import java.util.List;
import java.util.Locale;

/**
 * 一个浏览器在IDS上的SSO会话, 及其在各协作应用上的会话(CoSession).
 */
public interface ISSOSession {

	String getId();

	/** 集群内唯一的会话标识 */
	String getGlobalId();

	boolean isLogined();

	void access();

	String getLoginUserName();

	void setLoginUserName(String userName);

	String getLoginUserSource();

	void setLoginUserSource(String loginUserSource);

	int getLoginBy();

	void setLoginBy(int loginBy);

	String getClientIP();

	void setClientIP(String clientIP);

	String getLanguage();

	void setLanguage(String language);

	/** 由会话语言得出; 未设置语言时为null */
	Locale getLocale();

	void setVerifyCode(String verifyCode);

	int getPasswordErrorTimes();

	CoSession getCoSession(String coAppName, String coSessionId);

	/**
	 * SSOSessionDatabase adds login co-sessions only to logined sessions, and guest co-sessions,
	 * with a null user name, only to guest sessions.
	 */
	void addLoginCoSession(String coAppName, String coSessionId, String coUserName);

	void addGuestCoSession(String coAppName, String coSessionId, String coUserName);

	void removeCoSession(String coAppName, String coSessionId);

	void setCoSessionCookieName(String coAppName, String coSessionId, String sessCookieName);

	String getCoUserName(String coAppName, String coSessionId);

	boolean containsCoApp(String coAppName);

	/**
	 * When a co-logout brings this to zero, SSOSessionDatabase removes the whole SSO session.
	 */
	int getCoSessionCount();

	List listCoSessions();

	CoSession[] listCoSessionsAsArray();

	List listLoginCoAppNames();

	void dump(PrintStream out);

	String toJSON();
}
