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
		// Input without '_' is treated as malformed and yields null rather than a partial result.
		if (StringHelper.isEmpty(alInfo) || alInfo.indexOf('_') < 0) {
			return null;
		}
		String b64Pwd = alInfo.substring(alInfo.indexOf('_') + 1);
		// Only the text up to the next '_' is the password, so four-field strings from the
		// four-argument encodeInfo still decode correctly. This assumes encoded fields never
		// contain '_'.
		if (b64Pwd.indexOf('_') >= 0) b64Pwd = b64Pwd.substring(0, b64Pwd.indexOf('_'));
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
		// A blank user name yields null, and so does the four-argument overload.
		if (user == null || user.trim().length() == 0) return null;
		return new StringBuffer(String.valueOf(Base64Util.encode(user))).append("_").append(Base64Util.encode(pwd)).toString();
	}
	
	/**
	 * 加密用户名、密码及登录方式信息, 格式为<code>encode(userName)_encode(password)_encode(loginType)_encode(loginKey)</code>。
	 */
	public static String encodeInfo(String user, String pwd, String loginType, String loginKey) {
		String info = encodeInfo(user, pwd);
		if (info == null) return null;
		// Null login type and key are encoded as empty strings, so the four-field layout is always
		// kept.
		return info + "_" + encode(StringHelper.avoidNull(loginType)) + "_" + encode(StringHelper.avoidNull(loginKey));
	}

	/** 解析登录方式; 旧格式(仅用户名与密码)时返回null。 */
	public static String decodeLoginType(String alInfo) {
		return decodeField(alInfo, 2);
	}

	/** 解析登录标识; 旧格式(仅用户名与密码)时返回null。 */
	public static String decodeLoginKey(String alInfo) {
		return decodeField(alInfo, 3);
	}

	private static String decodeField(String alInfo, int index) {
		// A limit of -1 keeps trailing empty fields, so "a_b_c_" splits into four fields and index
		// 3 decodes as empty, not null.
		String[] fields = StringHelper.isEmpty(alInfo) ? new String[0] : alInfo.split("_", -1);
		return fields.length > index ? Base64Util.decode(fields[index]) : null;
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
