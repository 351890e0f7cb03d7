/*
 * Exception for synchronization failures. Each of its five constructors hands its arguments
 * unchanged to IdMException, which holds the message, context info, cause and error code.
 */
package com.calbedor.idm.model.sync;

import com.calbedor.idm.exception.IdMException;

/**
 *
 * 同步错误异常类.
 *
 */
public class SynchronizerException extends IdMException {

	private static final long serialVersionUID = 1L;

	public SynchronizerException(String msg, String errCtxInfo,
			Throwable cause) {
		super(msg, errCtxInfo, cause);
	}

	public SynchronizerException(String message, Throwable th) {
		super(message, th);
	}

	public SynchronizerException(String message) {
		super(message);
	}

	public SynchronizerException(int errorCode, String message) {
		super(errorCode, message);
	}

	public SynchronizerException(int errorCode, String message, Throwable th) {
		super(errorCode, message, th);
	}

}
