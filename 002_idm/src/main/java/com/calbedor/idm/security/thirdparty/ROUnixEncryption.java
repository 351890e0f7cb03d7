/*
 * Hashes a password into the MD5-crypt form "$1$salt$hash" with a fresh random 8-char salt on each
 * call, so the same password gives different strings. encrypt builds the salt and crypt runs the
 * rounds and encodes the result. A null input gives null.
 */
package com.calbedor.idm.security.thirdparty;

import com.calbedor.idm.security.AbstractDataEncryption;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * 专网(Unix)登录密码: Unix MD5-crypt格式 "$1$盐值$摘要", 盐值随机8位
 */
public class ROUnixEncryption extends AbstractDataEncryption {
	private static final String MAGIC = "$1$";
	private static final String ITOA64 = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final SecureRandom RANDOM = new SecureRandom();

	public String encrypt(String data) {
		if (data == null)
			return null;
		StringBuilder salt = new StringBuilder();
		for (int i = 0; i < 8; i++)
			salt.append(ITOA64.charAt(RANDOM.nextInt(64)));
		try {
			return crypt(data.getBytes("UTF-8"), salt.toString());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private String crypt(byte[] pw, String salt) throws NoSuchAlgorithmException {
		byte[] saltBytes = salt.getBytes();
		MessageDigest ctx = MessageDigest.getInstance("MD5");
		ctx.update(pw);
		ctx.update(MAGIC.getBytes());
		ctx.update(saltBytes);
		// Alternate digest of password, salt, password. Its 16 bytes are fed into the main digest
		// once per 16 password bytes; e.g. a 20-byte password adds all 16, then the first 4.
		MessageDigest alt = MessageDigest.getInstance("MD5");
		alt.update(pw);
		alt.update(saltBytes);
		alt.update(pw);
		byte[] fin = alt.digest();
		for (int pl = pw.length; pl > 0; pl -= 16)
			ctx.update(fin, 0, Math.min(pl, 16));
		// Walks the bits of the password length from lowest: a 1 bit adds a zero byte and a 0 bit
		// adds the password's first byte. E.g. length 5 (101) adds zero, first byte, zero.
		for (int i = pw.length; i != 0; i >>>= 1) {
			if ((i & 1) != 0)
				ctx.update((byte) 0);
			else
				ctx.update(pw, 0, 1);
		}
		fin = ctx.digest();
		// 1000 rounds, each rehashing the previous result together with the password and salt in
		// an order set by the round number. digest() resets ctx, so each round starts fresh.
		for (int i = 0; i < 1000; i++) {
			ctx.update((i & 1) != 0 ? pw : fin);
			if (i % 3 != 0)
				ctx.update(saltBytes);
			if (i % 7 != 0)
				ctx.update(pw);
			ctx.update((i & 1) != 0 ? fin : pw);
			fin = ctx.digest();
		}
		StringBuilder out = new StringBuilder(MAGIC).append(salt).append('$');
		// Each triple packs three result bytes into 24 bits, written as four 6-bit chars, low bits
		// first. Byte 11 then gives two chars, for 22 in all.
		int[][] groups = { { 0, 6, 12 }, { 1, 7, 13 }, { 2, 8, 14 }, { 3, 9, 15 }, { 4, 10, 5 } };
		for (int[] g : groups)
			to64(out, ((fin[g[0]] & 0xff) << 16) | ((fin[g[1]] & 0xff) << 8) | (fin[g[2]] & 0xff), 4);
		to64(out, fin[11] & 0xff, 2);
		return out.toString();
	}

	private static void to64(StringBuilder out, int v, int n) {
		for (; n > 0; n--, v >>>= 6)
			out.append(ITOA64.charAt(v & 0x3f));
	}
}
