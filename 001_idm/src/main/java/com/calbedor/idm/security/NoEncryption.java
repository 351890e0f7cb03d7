/*
 * Pass-through encoding: encrypt returns its input unchanged, null included.
 */
package com.calbedor.idm.security;

public class NoEncryption extends AbstractDataEncryption {

	public String encrypt(String data) {
		return data;
	}

}
