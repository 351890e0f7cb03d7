// Stand-in for the maker's library (com.calbedor.dev4): JVM information through JMX.
// Holds only the members the project calls.
package com.calbedor.dev4.jdk16.utils;

import java.lang.management.ManagementFactory;
import java.util.List;

public class JMXUtil {

	/** the JVM's input arguments separated by spaces */
	public static String getJVMInputArguments() {
		List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
		StringBuilder sb = new StringBuilder();
		for (String arg : args) {
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(arg);
		}
		return sb.toString();
	}
}
