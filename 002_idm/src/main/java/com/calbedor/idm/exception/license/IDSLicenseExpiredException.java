/*
 * License-expired subtype of IDSLicenseException, so handlers catching the base license exception
 * also catch it; each constructor forwards its arguments unchanged.
 */
package com.calbedor.idm.exception.license;

/***
 * 授权过期异常类
 *
 */
public class IDSLicenseExpiredException extends IDSLicenseException {

	private static final long serialVersionUID = 1L;

	public IDSLicenseExpiredException(String msg) {
		super(msg) ;
	}
	
	public IDSLicenseExpiredException(String msgStr, Throwable cause) {
		super(msgStr, cause) ;
	}
	
	public IDSLicenseExpiredException(Throwable cause){
		super(cause);
	}
	
}
