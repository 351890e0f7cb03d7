/*
 * Formats JVM, operating system and memory facts from system properties and Runtime for log lines,
 * and compares the Java specification version. The version checks go through getSpecVersion, which
 * maps the old "1.x" form and the newer single-number form onto one integer.
 */
package com.calbedor.idm.util;

/**
 * 运行环境信息
 */
public class EnvUtil {

	public static String getJDKVersion() {
		return System.getProperty("java.version");
	}

	public static String getClasspaths() {
		return System.getProperty("java.class.path");
	}

	public static String getJavaEnvInfo() {
		return new StringBuilder("Java ").append(getJDKVersion()).append(" (").append(System.getProperty("java.vendor"))
			.append("), VM: ").append(System.getProperty("java.vm.name")).append(' ')
			.append(System.getProperty("java.vm.version")).toString();
	}

	public static String getOSInfo() {
		return new StringBuilder(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version"))
			.append(' ').append(System.getProperty("os.arch")).toString();
	}

	public static String getVMMemeoryInfo() {
		Runtime rt = Runtime.getRuntime();
		// Byte counts are divided by 1024 with integer truncation, so 1535 bytes show as 1 KB.
		return new StringBuilder("VM memory(KB): max=").append(rt.maxMemory() / 1024).append(", total=")
			.append(rt.totalMemory() / 1024).append(", free=").append(rt.freeMemory() / 1024).toString();
	}

	public static boolean isIBMJDK() {
		// String.valueOf turns a missing property into "null", so the test cannot throw.
		return String.valueOf(System.getProperty("java.vendor")).toUpperCase().indexOf("IBM") >= 0;
	}

	public static boolean isJDK13OrHigher() {
		return getSpecVersion() >= 3;
	}

	public static boolean isJDK14OrHigher() {
		return getSpecVersion() >= 4;
	}

	public static boolean isJDK15OrHigher() {
		return getSpecVersion() >= 5;
	}

	/** "1.x"返回x, "9"及以上返回其主版本号 */
	private static int getSpecVersion() {
		String spec = System.getProperty("java.specification.version", "1.0");
		// Strips the "1." prefix: "1.8" becomes "8" and gives 8, while "11" or "17.0" keep their
		// first part and give 11 or 17. The default "1.0" gives 0.
		if (spec.startsWith("1.")) {
			spec = spec.substring(2);
		}
		return StringHelper.parseInt(StringHelper.split(spec, ".")[0]);
	}
}
