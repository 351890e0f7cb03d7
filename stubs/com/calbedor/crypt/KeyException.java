// Stand-in for the maker's library (com.calbedor.crypt): key error; the message starts with its code.
package com.calbedor.crypt;

public class KeyException extends Exception {
	private static final long serialVersionUID = 1L;

	public KeyException(String msg) {
		super(msg);
	}
}
