package com.calbedor.idm.security;

public class NoEncryption implements IDataEncryption {

	public String encrypt(String data) {
		return data;
	}

}
