// Stand-in for the maker's library (com.calbedor.dev4): an unexpected failure, e.g. creating an instance.
// Holds only the members the project calls.
package com.calbedor.dev4.exception;

public class UnknownException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnknownException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
