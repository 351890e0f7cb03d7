package com.calbedor.idm.system.security;

public class NoEncryption implements IDataEncryption {

	public String encrypt(String data) {
		return data;
	}

}
