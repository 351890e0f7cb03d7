/*
 * OAuth error that also keeps its message in its own errMsg field, returned by getErrMsg; both
 * constructors set it to the message given.
 */
package com.calbedor.idm.exception.auth;

import com.calbedor.idm.exception.IdMException;

public class OAuthException extends IdMException{

	private String 										errMsg					; 		//错误信息
	private static final long serialVersionUID = 3036664267804485093L ;
	
	public OAuthException(String msg) {
		super(msg);
		this.errMsg = msg ;
	}

	public OAuthException(String strMsg, Throwable cause) {
		super(strMsg, cause);
		this.errMsg = strMsg ;
	}
	
	public String getErrMsg(){
		return errMsg ;
	}

}
