/*
 * Wraps another IDataEncryption and sends both encrypt forms to its single-string encrypt, so only
 * the plaintext of an EncryptedItem is used. The reported name is the wrapped class's simple name
 * in brackets.
 */
package com.calbedor.idm.security;

/**
 * 只对明文加密的适配器。
 */ 
public class LegacyDataEncryptionAdapterV1 implements IDataEncryption {
	
	private IDataEncryption legacyDataEncryption = null;
	
	/**
	 *构造一实例
	 */
	public LegacyDataEncryptionAdapterV1(IDataEncryption dataEncryption){
		this.legacyDataEncryption = dataEncryption;
	}
	
	/* (non-Javadoc)
	 * @see com.calbedor.idm.security.IDataEncryption#encrypt(java.lang.String)
	 */
	public String encrypt(String data) {
		return this.legacyDataEncryption.encrypt(data);
	}


	/* (non-Javadoc)
	 * @see com.calbedor.idm.security.IDataEncryption#encrypt(com.calbedor.idm.security.EncryptedItem)
	 */
	public String encrypt(EncryptedItem encryptedItem){
		// The salt and the other fields of the item are ignored; a null item throws
		// NullPointerException here.
		return this.legacyDataEncryption.encrypt(encryptedItem.getPlainText());
	}

	public String getAlgorithmName() {
		return new StringBuilder().append("[").append(legacyDataEncryption.getClass().getSimpleName()).append("]").toString();
	}


}
