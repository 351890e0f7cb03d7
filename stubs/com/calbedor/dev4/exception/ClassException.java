// Stand-in for the maker's library (com.calbedor.dev4): a class cannot be found or loaded.
// Holds only the members the project calls.
package com.calbedor.dev4.exception;

public class ClassException extends Exception {
	private static final long serialVersionUID = 1L;

	public ClassException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
