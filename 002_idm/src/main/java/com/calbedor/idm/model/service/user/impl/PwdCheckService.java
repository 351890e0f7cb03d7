/*
 * Rates a password as weak, medium or strong. getPwdType first applies the weak test in
 * isDisplayWeakPwdInfos, then counts how many character kinds from KINDS occur and checks the
 * length.
 */
package com.calbedor.idm.model.service.user.impl;

import com.calbedor.idm.model.service.user.IPwdCheckService;
import com.calbedor.idm.util.StringHelper;

/**
 * 按字符种类(数字、小写字母、大写字母、其它)和长度判断口令强度.
 */
public class PwdCheckService implements IPwdCheckService {

	private static final String[] KINDS = { ".*\\d.*", ".*[a-z].*", ".*[A-Z].*", ".*[^0-9a-zA-Z].*" };

	private static int kinds(String password) {
		int kinds = 0;
		for (String kind : KINDS) {
			kinds += password.matches(kind) ? 1 : 0;
		}
		return kinds;
	}

	public String getPwdType(String userName, String password) {
		if (isDisplayWeakPwdInfos(userName, password)) {
			return "weak";
		}
		// Example: "abc12345" has two kinds, so it is medium; "Abc12345" has three kinds and eight
		// characters, so it is strong.
		return kinds(password) >= 3 && password.length() >= 8 ? "strong" : "medium";
	}

	public boolean isDisplayWeakPwdInfos(String userName, String password) {
		// A password is weak when it is empty, equals the user name ignoring case, or uses only
		// one character kind.
		return StringHelper.isEmpty(password) || password.equalsIgnoreCase(userName) || kinds(password) < 2;
	}
}
