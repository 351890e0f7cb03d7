/*
 * Key strings for looking up global settings such as the SSO session limits and the minimum
 * password length.
 */
package com.calbedor.idm.system;

/**
 * 全局配置项的key。
 */
public class ConfigKey {
	public static final String SYS_SSO_SSOSESSION_COUNTLIMIT = "sys.sso.ssosession.countlimit";
	public static final String SYS_SSO_SSOSESSION_BUSYPAGE = "sys.sso.ssosession.busypage";
	public static final String SYS_USER_PASSWORD_LENGTH_MIN = "sys.user.password.length.min";
}
