// Stand-in for the maker's library (com.calbedor.dev4): delegates to com.calbedor.idm.util.ClassUtil.
// Holds only the members the project calls.
package com.calbedor.dev4.jdk16.utils;

public class ClassUtil {

	/** null if the class cannot be loaded */
	public static Class<?> getClassByName(String className) {
		return com.calbedor.idm.util.ClassUtil.getClassByName(className);
	}
}
