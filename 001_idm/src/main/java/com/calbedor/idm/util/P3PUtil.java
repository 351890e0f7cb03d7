/*
 * Adds a fixed P3P compact-policy header to a response; it has to be called before the response is
 * committed for the header to be sent.
 */
package com.calbedor.idm.util;

import javax.servlet.http.HttpServletResponse;

/**
 * P3P头设置
 */
public class P3PUtil {

	/** 设置P3P紧凑策略, 使IE在第三方(如iframe)环境中接受本站Cookie */
	public static void accept3rdPartyCookie(HttpServletResponse response) {
		response.setHeader("P3P", "CP=\"CURa ADMa DEVa PSAo PSDo OUR BUS UNI PUR INT DEM STA PRE COM NAV OTC NOI DSP COR\"");
	}
}
