/*
 * Reports payment or refund failures, with a message alone, with an error code, or with the
 * underlying cause, passed to IdMException.
 */
package com.calbedor.idm.exception;

/**
 * 支付、退款处理失败
 */
public class PaymentException extends IdMException {

	public PaymentException(String msg) {
		super(msg);
	}

	public PaymentException(int errCode, String msg) {
		super(errCode, msg);
	}

	public PaymentException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
