package com.calbedor.idm.data.bo;

import com.calbedor.idm.security.encrypt.ReversibleEncryptUtil;
import com.calbedor.idm.util.StringHelper;

/**
 * Binds the local user userName to the login name and password used for proxy application
 * proxyAppId.
 */
public class AccountMapping {

	private int id;
	private String userName;
	private int proxyAppId;
	private String displayName;
	private String proxyLoginUserNameValue;
	private String proxyLoginPasswordValue;
	private boolean defaultBindedUser;

	public AccountMapping() {
	}

	/**
	 * @return Returns the id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *            The id to set.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return Returns the userName.
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName
	 *            The userName to set.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getProxyAppId() {
		return proxyAppId;
	}

	public void setProxyAppId(int proxyAppId) {
		this.proxyAppId = proxyAppId;
	}

	/**
	 * @return Returns the displayName.
	 */
	public String getDisplayName() {
		// Falls back to the proxy login user name when displayName is empty, so the result is null
		// only if both are unset.
		return StringHelper.isEmpty(displayName) ? this.proxyLoginUserNameValue
				: displayName;
	}

	/**
	 * @param displayName
	 *            The displayName to set.
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * @return Returns the proxyLoginUserNameValue.
	 */
	public String getProxyLoginUserNameValue() {
		return proxyLoginUserNameValue;
	}

	/**
	 * @param proxyLoginUserNameValue
	 *            The proxyLoginUserNameValue to set.
	 */
	public void setProxyLoginUserNameValue(String proxyLoginUserNameValue) {
		this.proxyLoginUserNameValue = proxyLoginUserNameValue;
	}

	/**
	 * @return Returns the defaultBindedUser.
	 */
	public boolean isDefaultBindedUser() {
		return defaultBindedUser;
	}

	/**
	 * @param defaultBindedUser
	 *            The defaultBindedUser to set.
	 */
	public void setDefaultBindedUser(boolean defaultBindedUser) {
		this.defaultBindedUser = defaultBindedUser;
	}

	/**
	 * @return Returns the proxyLoginPasswordValue.
	 */
	public String getProxyLoginPasswordValue() {
		return proxyLoginPasswordValue;
	}

	/**
	 * @param proxyLoginPasswordValue
	 *            The proxyLoginPasswordValue to set.
	 */
	public void setProxyLoginPasswordValue(String proxyLoginPasswordValue) {
		this.proxyLoginPasswordValue = proxyLoginPasswordValue;
	}

	/**
	 * Stores the reversibly encrypted form, so the plain getter returns ciphertext and
	 * getProxyLoginPasswordValueAndDecrypt returns the original.
	 */
	public void setProxyLoginPasswordValueAndEncrypt(String proxyLoginPasswordValue) {
		this.proxyLoginPasswordValue = 
			ReversibleEncryptUtil.encrypt(proxyLoginPasswordValue);
	}

	/**
	 * Decrypts whatever is stored, which is meaningful only if the value was stored encrypted.
	 */
	public String getProxyLoginPasswordValueAndDecrypt() {
		return ReversibleEncryptUtil.decrypt(this.proxyLoginPasswordValue); 
	}

}
