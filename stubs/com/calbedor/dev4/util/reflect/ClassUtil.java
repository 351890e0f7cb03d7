// Stand-in for the maker's library (com.calbedor.dev4): class loading and instantiation.
// Holds only the members the project calls.
package com.calbedor.dev4.util.reflect;

import com.calbedor.dev4.exception.ClassException;
import com.calbedor.dev4.exception.UnknownException;

public class ClassUtil {

	public static Class getClassByName(String className) throws ClassException {
		Class clazz = com.calbedor.idm.util.ClassUtil.getClassByName(className);
		if (clazz == null)
			throw new ClassException("cannot load class [" + className + "]", null);
		return clazz;
	}

	/** a new instance made by the public no-argument constructor */
	public static Object createInstance(Class clazz) throws UnknownException {
		try {
			return clazz.newInstance();
		} catch (Throwable t) {
			throw new UnknownException("cannot create instance of [" + clazz + "]", t);
		}
	}
}
