/*
 * Checks a user name and password against one user source. It receives its source through a setter
 * and has a start method.
 */
package com.calbedor.idm.model.usersource.authenticate;

import com.calbedor.idm.data.bo.UserSource;
import com.calbedor.idm.exception.IdMException;

/**
 * 用户源认证器: 在一个(外部)用户源上认证用户.
 */
public interface IUserSourceAuthenticator {

	void setUserSource(UserSource userSource);

	void start() throws IdMException;

	/** 以用户源中的用户名(不带用户源前缀)和口令认证, 通过返回true */
	boolean authenticate(String userName, String passwd) throws IdMException;
}
