/*
 * Contract for digesting, signing and signature checking of strings, plus a reversible encrypt and
 * decrypt pair.
 */
package com.calbedor.idm.security;

public interface IDataSecurity {
	/**
	 * 对字符串进行摘要
	 * 
	 */
	public String digest(String data);

	/**
	 * 对字符串进行签名
	 * 
	 */
	public String sign(String data);

	/**
	 * 验签是否正确, 回传是否正确
	 * 
	 */
	public boolean verifySign(String data, String sign);

	/**
	 * 对字符串进行加密处理
	 * 
	 */
	public String encrypt(String data);

	/**
	 * 反解字符串
	 * 
	 */
	public String decrypt(String encryptedData);
}
