/*
 * License exception over IdMException, built from a message, a message and cause, or a cause
 * alone; the expired and illegal license exceptions extend it.
 */
package com.calbedor.idm.exception.license;

import com.calbedor.idm.exception.IdMException;

/***
 * 基于IdMException的授权异常类
 *
 */
public class IDSLicenseException extends IdMException {

	private static final long serialVersionUID = 1L;

	public IDSLicenseException(String msg) {
		super(msg) ;
	}
	
	public IDSLicenseException(String msgStr, Throwable cause) {
		super(msgStr, cause) ;
	}
	
	public IDSLicenseException(Throwable cause){
		super(cause);
	}
	
}
