/*
 * Carries an error code and message through IdMException when a user has no access to an
 * application.
 */
package com.calbedor.idm.exception;

/**
 * 用户无权访问(应用)
 */
public class AccessException extends IdMException {

	public AccessException(int errCode, String msg) {
		super(errCode, msg);
	}
}
