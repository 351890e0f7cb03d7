/*
 * Maps a co-app type to the name of its session cookie. Every type gets the same standard servlet
 * session cookie constant, whatever the argument.
 */
package com.calbedor.idm.model.coapp;

import com.calbedor.idm.system.ClientConst;

/**
 * 协作应用的辅助方法
 */
public class CoAppUtil {

	/**
	 * 应用类型对应的会话标识(Cookie名). 各类型的应用均以Servlet容器标准的JSESSIONID为默认值(同CoApp的默认会话标识)
	 */
	public static String getSessionTagName(String coAppType) {
		return ClientConst.STD_SESSION_COOKIE;
	}
}
