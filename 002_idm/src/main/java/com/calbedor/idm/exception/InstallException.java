/*
 * Install-time IdMException that passes an error code, message key, default message and format
 * arguments unchanged to its superclass.
 */
package com.calbedor.idm.exception;

public class InstallException extends IdMException {

	private static final long serialVersionUID = 6663520407813674710L;

	public InstallException(int errCode,String exceptionKey,String defaultExceptionMessage,String... exceptionArgs) {
		super(errCode,exceptionKey, defaultExceptionMessage, exceptionArgs);
	}
}
