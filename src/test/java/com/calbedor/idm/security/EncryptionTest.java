/*
 * Checks each digest and keyed-hash class against fixed expected outputs for short inputs. It also
 * checks what the two legacy adapters pass from an EncryptedItem to the encryption they wrap: V1
 * passes the plain text alone, V2 passes the salt as well.
 */
package com.calbedor.idm.security;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EncryptionTest {
	/**
	 * Shared expected outputs, so the plain classes and the adapters that wrap them are held to
	 * the same values.
	 */
	private static final String MD5_ABC = "900150983cd24fb0d6963f7d28e17f72";
	private static final String SHA1_ABC = "a9993e364706816aba3e25717850c26c9cd0d89d";
	private static final String HMAC_FOX = "3nybhbi3iqa8ino29wqQcBydtNk=";

	/**
	 * Builds the input the salted encryption and the adapters take; hmacSha1KeysWithSalt passes
	 * "key" here as the salt.
	 */
	private static EncryptedItem item(String plainText, String salt) {
		EncryptedItem item = new EncryptedItem();
		item.setPlainText(plainText);
		item.setSalt(salt);
		return item;
	}

	@Test
	public void md5DigestsToHex() {
		assertEquals(MD5_ABC, new MD5Encryption().encrypt("abc"));
	}

	@Test
	public void migrationMd5PrefixesItsName() {
		assertEquals("[MD5]" + MD5_ABC, new com.calbedor.idm.security.migration.MD5Encryption().encrypt("abc"));
	}

	@Test
	public void sha1DigestsToLowerHex() {
		assertEquals(SHA1_ABC, new SHA1EncryptionNotToUpper().encrypt("abc"));
	}

	@Test
	public void sha1PrefixedIsUpperHexAfterName() {
		assertEquals("[SHA1Pre]" + SHA1_ABC.toUpperCase(), new SHA1PrefixEncryption().encrypt("abc"));
	}

	@Test
	public void sha1PrefixedCutIsBase64WithoutPadding() {
		// The Base64 form after the name prefix, with the trailing '=' padding cut off.
		assertEquals("[SHA1Pre]qZk+NkcGgWq6PiVxeFDCbJzQ2J0", new SHA1PrefixEncryption().encryptAndCutEqualAtTheEnd("abc"));
	}

	@Test
	public void hmacSha1KeysWithSalt() {
		assertEquals(HMAC_FOX, new HmacSHA1Encryption().encrypt(item("The quick brown fox jumps over the lazy dog", "key")));
	}

	@Test
	public void legacyV1EncryptsPlainTextOnly() {
		LegacyDataEncryptionAdapterV1 v1 = new LegacyDataEncryptionAdapterV1(new MD5Encryption());
		// The salt is ignored: the result equals the unsalted digest of "abc".
		assertEquals(MD5_ABC, v1.encrypt(item("abc", "salt")));
	}

	@Test
	public void legacyV2PassesSaltOn() {
		LegacyDataEncryptionAdapterV2 v2 = new LegacyDataEncryptionAdapterV2(new HmacSHA1Encryption());
		// Same value as hmacSha1KeysWithSalt, so V2 hands the salt on unchanged.
		assertEquals(HMAC_FOX, v2.encrypt(item("The quick brown fox jumps over the lazy dog", "key")));
	}
}
