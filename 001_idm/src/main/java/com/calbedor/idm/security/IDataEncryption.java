package com.calbedor.idm.security;

public interface IDataEncryption {
	/**
	 * 对字符串进行加密处理
	 * 
	 */
	public String encrypt(String data);
}
