/*
 * Serializable holder of a user name, so it can be stored in an HttpSession; toString prints it as
 * IDSUser[name].
 */
package com.calbedor.idm.saml.common;

import java.io.Serializable;

/**
 * SSO登录成功后的IDS用户, 保存于HttpSession
 */
public class IDSUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String toString() {
		return "IDSUser[" + userName + "]";
	}
}
