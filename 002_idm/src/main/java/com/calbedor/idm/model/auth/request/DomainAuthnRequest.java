/*
 * Carries a user-domain password login. The first constructor logs in by user name; the second
 * takes any login type and key, and fills userName only when the type is userName. The getters
 * fall back to userName as the type and to the user name as the key when those are empty. toString
 * prints the request without the password.
 */
package com.calbedor.idm.model.auth.request;

import com.calbedor.idm.util.StringHelper;

/**
 * 用户域的登录，通过用户名，密码和源应用程序名
 * 
 * 
 */
public class DomainAuthnRequest extends AbstractAuthnRequest {
	private String userName;
	private String passwd;
	private String loginType;
	private String loginKey;

	/**
	 * 用户域登陆的帐号信息
	 * 
	 * @param userName
	 *            登陆用户
	 * @param passwd
	 *            登陆密码
	 * @param sourceName
	 *            登陆的来源，标识这个用户从哪里来的
	 * @param destCoApp
	 *            目标应用,标识这个用户要登陆到的应用，如果destCoApp为空或null，则认为登陆到通用应用
	 * @param authClientIP
	 *            用于校验的ip地址，用来回放登陆时的客户端的ip地址
	 */
	public DomainAuthnRequest(String userName, String passwd,
			String sourceName, String destCoApp, String authClientIP) {
		super(sourceName, destCoApp, authClientIP);
		this.userName = userName;
		this.passwd = passwd;
		this.loginType = "userName";
		this.loginKey = userName;
	}

	/**
	 * 用户域登陆的帐号信息
	 * 
	 * @param loginType
	 *            登陆的类型
	 * @param loginKey
	 *            登陆的键值
	 * @param passwd
	 *            登陆的密码
	 * @param sourceName
	 *            登陆的来源，标识这个用户从哪里来的
	 * @param destCoApp
	 *            目标应用,标识这个用户要登陆到的应用，如果destCoApp为空或null，则认为登陆到通用应用
	 * @param authClientIP
	 *            用于校验的ip地址，用来回放登陆时的客户端的ip地址
	 */
	public DomainAuthnRequest(String loginType, String loginKey,
			String passwd, String sourceName, String destCoApp,
			String authClientIP) {
		super(sourceName, destCoApp, authClientIP);
		this.passwd = passwd;
		// 登录类型
		this.loginType = loginType;
		// 登陆使用的键值
		this.loginKey = loginKey;

		// For any other type, userName stays null, so getUserName returns null for those requests.
		if ("userName".equals(loginType)) {
			this.userName = loginKey;
		}
	}

	/**
	 * @return 返回登陆的用户名
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @return 返回登陆的密码
	 */
	public String getPasswd() {
		return passwd;
	}

	@Override
	public int getAuthBy() {
		return 0;
	}

	/**
	 * 重构toString,为了输出方便
	 */
	@Override
	public String toString() {
		// The password is left out of this text. The fields shown come from this class plus the
		// inherited sourceName and authClientIP.
		return new StringBuilder("SimpleAuthnRequest, loginType:").append(loginType)
				.append(" loginKey:").append(loginKey).append(" ;userName:")
				.append(userName).append("; sourceName:").append(sourceName)
				.append("; clientIP:").append(authClientIP).append("; authBy:")
				.append(getAuthBy()).toString();
	}

	@Override
	public String getLoginType() {
		if (StringHelper.isEmpty(loginType))
			return "userName";
		else
			return loginType;
	}

	@Override
	public String getLoginKey() {
		// Falls back to the user name, which is null when the second constructor was given a type
		// other than userName.
		if (StringHelper.isEmpty(loginKey))
			return getUserName();
		else
			return loginKey;
	}

	@Override
	public String getSourceName() {
		return sourceName;
	}
}
