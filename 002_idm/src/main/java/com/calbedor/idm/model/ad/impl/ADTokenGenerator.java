/*
 * Encodes the token fields, joined by ";", with Base64 and decodes them back. A field that
 * contains ";" adds an extra part, so parse then returns null for that token.
 */
package com.calbedor.idm.model.ad.impl;

import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.StringHelper;

/**
 * AD令牌的格式: Base64(编号;用户名;域;IP;签发时刻).
 */
public class ADTokenGenerator {

	static String generate(String id, String userName, String domain, String ip) {
		return Base64Util.encode(id + ";" + userName + ";" + domain + ";" + ip + ";" + System.currentTimeMillis());
	}

	/** 令牌的各部分(编号, 用户名, 域, IP, 签发时刻); 格式不对时为null */
	public static String[] parse(String token) {
		// Limit -1 keeps trailing empty parts: "i;u;d;ip;" gives five parts with an empty
		// timestamp rather than four.
		String[] infos = StringHelper.isEmpty(token) ? null : Base64Util.decode(token).split(";", -1);
		return infos != null && infos.length == 5 ? infos : null;
	}
}
