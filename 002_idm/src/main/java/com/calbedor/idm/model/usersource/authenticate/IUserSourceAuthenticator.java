package com.calbedor.idm.model.usersource.authenticate;

import com.calbedor.idm.data.bo.UserSource;
import com.calbedor.idm.exception.IdMException;

/**
 * 用户源认证器: 在一个(外部)用户源上认证用户.
 */
public interface IUserSourceAuthenticator {

	void setUserSource(UserSource userSource);

	void start() throws IdMException;
}
