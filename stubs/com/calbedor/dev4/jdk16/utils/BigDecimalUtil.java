// Stand-in for the maker's library (com.calbedor.dev4): amount arithmetic on BigDecimal.
// Holds only the members the project calls.
package com.calbedor.dev4.jdk16.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {

	public static BigDecimal parse(String value) {
		return new BigDecimal(value.trim());
	}

	public static BigDecimal add(BigDecimal a, BigDecimal b) {
		return a.add(b);
	}

	public static BigDecimal minus(BigDecimal a, BigDecimal b) {
		return a.subtract(b);
	}

	public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
		return a.multiply(b);
	}

	/** a / b, rounded half up to the given scale */
	public static BigDecimal divide(BigDecimal a, BigDecimal b, int scale) {
		return a.divide(b, scale, RoundingMode.HALF_UP);
	}

	/** a &gt; b */
	public static boolean bigger(BigDecimal a, BigDecimal b) {
		return a.compareTo(b) > 0;
	}

	/** equal in value, whatever the scale (1.0 equals 1.00) */
	public static boolean equals(BigDecimal a, BigDecimal b) {
		return a == null ? b == null : b != null && a.compareTo(b) == 0;
	}
}
