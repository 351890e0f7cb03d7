/*
 * Wraps another IDataEncryption and passes both encrypt forms through unchanged, so an
 * EncryptedItem reaches the wrapped object whole, unlike LegacyDataEncryptionAdapterV1.
 */
package com.calbedor.idm.security;

public class LegacyDataEncryptionAdapterV2 implements IDataEncryption {
	private IDataEncryption legacyDataEncryption = null;

	public LegacyDataEncryptionAdapterV2(IDataEncryption legacyDataEncryption) {
		super();
		this.legacyDataEncryption = legacyDataEncryption;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.security.IDataEncryption#encrypt(java.lang.String)
	 */
	public String encrypt(String data) {
		return legacyDataEncryption.encrypt(data);
	}

	/* (non-Javadoc)
	 * @see com.calbedor.idm.security.IDataEncryption#encrypt(com.calbedor.idm.security.EncryptedItem)
	 */
	public String encrypt(EncryptedItem encryptedItem) {
		return legacyDataEncryption.encrypt(encryptedItem);
	}

	/**
	 * E.g. wrapping HmacSHA1Encryption gives "[HmacSHA1Encryption]".
	 */
	public String getAlgorithmName() {
		return new StringBuilder().append("[").append(legacyDataEncryption.getClass().getSimpleName()).append("]").toString();
	}

}
