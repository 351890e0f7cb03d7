/*
 * Mutable pair of plain text and salt passed to encrypt; by default AbstractDataEncryption reads
 * only the plain text.
 */
package com.calbedor.idm.security;

/**
 * 待加密的明文及其盐值
 */
public class EncryptedItem {
	private String plainText;
	private String salt;

	public String getPlainText() {
		return plainText;
	}

	public void setPlainText(String plainText) {
		this.plainText = plainText;
	}

	public String getSalt() {
		return salt;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}
}
