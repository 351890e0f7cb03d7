/*
 * Turns class names into Class objects and instances, and reports where a class was loaded from.
 * getInstanceByClassName builds on getClassByName and turns its null result into an IdMException.
 */
package com.calbedor.idm.util;

import com.calbedor.idm.exception.IdMException;

import java.security.CodeSource;

import org.apache.log4j.Logger;

/**
 * 类加载与实例化工具
 */
public class ClassUtil {

	private static final Logger LOG = Logger.getLogger(ClassUtil.class);

	/** 先用线程上下文类加载器, 再用本类的类加载器; 找不到时返回null */
	public static Class getClassByName(String className) {
		try {
			// Tries the context class loader first and initializes the class. If that loader is
			// null, the bootstrap loader is used, which does not find application classes, so the
			// fallback below still runs.
			return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
		} catch (Throwable e) {
			try {
				return Class.forName(className);
			} catch (Throwable t) {
				LOG.warn("class not found: " + className + ", " + t);
				return null;
			}
		}
	}

	public static Object getInstanceByClassName(String className) throws IdMException {
		Class clazz = getClassByName(className);
		if (clazz == null) {
			throw new IdMException("class not found: " + className);
		}
		try {
			// Needs an accessible no-argument constructor. Any failure, including one thrown by
			// the constructor itself, is wrapped.
			return clazz.newInstance();
		} catch (Throwable e) {
			throw new IdMException("fail to create instance of class " + className, e);
		}
	}

	/** 返回类所在的jar或目录位置 */
	public static String getSourceLocation(Class clazz) {
		// Classes from the bootstrap loader usually have no code source, which yields null here.
		CodeSource source = clazz.getProtectionDomain().getCodeSource();
		return (source == null || source.getLocation() == null) ? null : source.getLocation().toString();
	}
}
