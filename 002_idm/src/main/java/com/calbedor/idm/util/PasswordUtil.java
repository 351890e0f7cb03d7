/*
 * Produces a random password of the requested length by delegating to StringHelper.
 */
package com.calbedor.idm.util;

/**
 * 随机密码生成
 */
public class PasswordUtil {

	/**
	 * 生成指定长度的随机密码(大小写字母和数字)
	 */
	public static String getRandomPassword(int length) {
		return StringHelper.generateRandomCodeMixedNoXXS(length);
	}
}
