/*
 * Contract for encoding a string, alone or with a salt, and naming the algorithm used.
 */
package com.calbedor.idm.security;

public interface IDataEncryption {
	/**
	 * 对字符串进行加密处理
	 * 
	 */
	public String encrypt(String data);

	/**
	 * 用盐值加密明文
	 */
	public String encrypt(EncryptedItem encryptedItem);

	/**
	 * 算法名称
	 */
	public String getAlgorithmName();
}
