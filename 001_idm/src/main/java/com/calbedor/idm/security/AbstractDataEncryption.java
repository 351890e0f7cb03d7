/*
 * Base for encryption algorithms in which each encrypt overload calls the other, so a subclass
 * must override at least one of them or the calls recurse until the stack overflows.
 */
package com.calbedor.idm.security;

/**
 * 加密算法基类. 子类至少覆盖一个encrypt方法: 只处理明文的算法忽略盐值.
 */
public abstract class AbstractDataEncryption implements IDataEncryption {

	public String encrypt(String data) {
		EncryptedItem encryptedItem = new EncryptedItem();
		encryptedItem.setPlainText(data);
		return encrypt(encryptedItem);
	}

	public String encrypt(EncryptedItem encryptedItem) {
		return encrypt(encryptedItem.getPlainText());
	}

	public String getAlgorithmName() {
		return "[" + getClass().getSimpleName() + "]";
	}
}
