/*
 * Subtype of IDSLicenseException for using a function outside the license; each constructor
 * forwards its arguments unchanged to the base class.
 */
package com.calbedor.idm.exception.license;

/***
 * 非授权功能的异常类
 *
 */
public class IDSLicenseIllegalException extends IDSLicenseException {

	private static final long serialVersionUID = 1L;

	public IDSLicenseIllegalException(String msg) {
		super(msg) ;
	}
	
	public IDSLicenseIllegalException(String msgStr, Throwable cause) {
		super(msgStr, cause) ;
	}
	
	public IDSLicenseIllegalException(Throwable cause){
		super(cause);
	}
	
}
