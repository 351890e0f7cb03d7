/*
 * Produces random flags of a given length and encodes raw tokens for exchange.
 */
package com.calbedor.idm.saml.generator;

/**
 * 令牌生成器: 生成随机标志, 并把原始令牌串编码为交换用的令牌串.
 */
public interface ITokenGenerator {

	String generateRandomFlag(int flagLength);

	String generateEncryToken(String originToken);
}
