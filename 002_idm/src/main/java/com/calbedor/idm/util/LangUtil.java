/*
 * Null-tolerant string equality: null equals only null, and otherwise String.equals decides.
 */
package com.calbedor.idm.util;

/**
 * 语言基础工具
 */
public class LangUtil {

	/** 两者都为null时也相等 */
	public static boolean equals(String one, String other) {
		return one == null ? other == null : one.equals(other);
	}
}
