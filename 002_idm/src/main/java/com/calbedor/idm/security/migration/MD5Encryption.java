/*
 * Puts "[MD5]" before the digest that the inherited MD5Encryption computes.
 */
package com.calbedor.idm.security.migration;

/**
 * 此类重新定义了md5, 在密文前加前缀,方便算法移植，为了兼容之前的数据，两个类必须继承自同一个类。
 */
public class MD5Encryption
	extends com.calbedor.idm.security.MD5Encryption{
	
	@Override
	protected String getDigest(String data) {
		return getAlgorithmName()+super.getDigest(data);
	}

	@Override
	public String getAlgorithmName() {
		return "[MD5]";
	}
}
