/*
 * Adds the "[SHA1Pre]" prefix to the output of SHA1Encryption's two encrypt forms. Null or empty
 * input skips the prefix.
 */
package com.calbedor.idm.security;

import com.calbedor.idm.util.StringHelper;

/**
 * 密文前缀为算法名称标识
 */
public class SHA1PrefixEncryption extends SHA1Encryption {
	
	public String encryptAndCutEqualAtTheEnd(String data) {
		if (data == null || data.length() == 0){
			return "";
		}
		return getAlgorithmName() + super.encryptAndCutEqualAtTheEnd(data);
	}
	
	@Override
	public String encrypt(String data) {
		// Empty or null input is returned as is, without the prefix.
		if (StringHelper.isEmpty(data)) {
			return data;
		}
		return getAlgorithmName() + super.encrypt(data);
	}

	@Override
	public String getAlgorithmName() {
		return "[SHA1Pre]";
	}
}
