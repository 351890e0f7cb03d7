package com.calbedor.idm.util;

/**
 * 用于解析登陆信息。
 * <p>
 * 用户名与密码加密后将以如下格式组合到一起： 
 * <p>
 * <code>encode(userName)_encode(password)</code>
 */
public class LoginEncoder {
	/**
	 * 获取URL安全编码过的用户名
	 * @param alInfo 登陆信息
	 * @return URL安全编码后的用户名
	 */
	public static String getURLSafeUser(String alInfo) {
		return UrlUtil.encode(decodeUser(alInfo));
	}
	
	/**
	 * 解析密码信息。
	 * @param alInfo 登陆信息，格式为<code>encode(userName)_encode(password)</code> 。
	 * @return 返回解码后的密码。
	 */
	public static String decodePwd(String alInfo) {
		if (StringHelper.isEmpty(alInfo) || alInfo.indexOf('_') < 0) {
			return null;
		}
		String b64Pwd = alInfo.substring(alInfo.indexOf('_') + 1);
		return Base64Util.decode(b64Pwd);
	}
	
	/**
	 * 解析用户名信息。
	 * @param alInfo 登陆信息，格式为<code>encode(userName)_encode(password)</code> 。
	 * @return 返回解码后的用户名。
	 */
	public static String decodeUser(String alInfo) {
		if (StringHelper.isEmpty(alInfo) || alInfo.indexOf('_') < 0) {
			return null;
		}
		String b64User = alInfo.substring(0, alInfo.indexOf('_'));
		return Base64Util.decode(b64User);
	}

	/**
	 * 加密用户名密码信息。
	 * @param user 用户名。
	 * @param pwd 密码。
	 * @return 返回加密后的用户密码信息。
	 */
	public static String encodeInfo(String user, String pwd) {
		if (user == null || user.trim().length() == 0) return null;
		return new StringBuffer(String.valueOf(Base64Util.encode(user))).append("_").append(Base64Util.encode(pwd)).toString();
	}
	
	/**
	 * 加密字符串。
	 * @param value 原始字符串。
	 * @return 返回加密后的字符串。
	 */
	public static String encode(String value) {
		if (value == null) return null;
		return Base64Util.encode(value);
	}

	/**
	 * 解密字符串。
	 * @param value 加密字符串。
	 * @return 返回解密后的字符串。
	 */
	public static String decode(String value) {
		if (value == null) return null;
		return Base64Util.decode(value);
	}

}
