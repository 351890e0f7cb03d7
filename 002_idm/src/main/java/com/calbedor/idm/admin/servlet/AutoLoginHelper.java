/*
 * Static pass-throughs to LoginEncoder that pack a user name and password into one auto-login
 * string and read back the user, the password or a URL-safe user.
 */
package com.calbedor.idm.admin.servlet;

import com.calbedor.idm.util.LoginEncoder;

/**
 * 对自动登录信息进行加密/解密 
 */
public class AutoLoginHelper {
	public static String encodeInfo(String user, String pwd) {
		return LoginEncoder.encodeInfo(user, pwd);
	}

	public static String decodeUser(String alInfo) {
		return LoginEncoder.decodeUser(alInfo);
	}

	public static String decodePwd(String alInfo) {
		return LoginEncoder.decodePwd(alInfo);
	}

	public static String getURLSafeUser(String alInfo) {
		return LoginEncoder.getURLSafeUser(alInfo);
	}
}
