/*
 * Checks dotted-quad IPv4 text.
 */
package com.calbedor.idm.util;

/**
 * IP地址工具
 */
public class IPUtil {

	/** 形如a.b.c.d且各段为0-255的十进制数 */
	public static boolean isValidV4IP(String ip) {
		// The pattern allows only four groups of 1–3 digits, so parseInt cannot fail and only the
		// 255 limit remains.
		if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
			return false;
		}
		String[] parts = ip.split("\\.");
		for (int i = 0; i < parts.length; i++) {
			if (Integer.parseInt(parts[i]) > 255) {
				return false;
			}
		}
		return true;
	}
}
