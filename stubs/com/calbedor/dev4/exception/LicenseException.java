// Stand-in for the maker's library (com.calbedor.dev4): licence error.
package com.calbedor.dev4.exception;

public class LicenseException extends Exception {
	private static final long serialVersionUID = 1L;

	public LicenseException(String msg) {
		super(msg);
	}

	public LicenseException(Throwable cause) {
		super(cause);
	}
}
