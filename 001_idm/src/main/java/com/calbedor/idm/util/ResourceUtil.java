/*
 * Resolves a classpath resource to an absolute file path. When the resource is not a plain file,
 * such as an entry inside a jar, it returns the URL text instead.
 */
package com.calbedor.idm.util;

import java.io.File;
import java.net.URL;

/**
 * 类路径资源工具
 */
public class ResourceUtil {

	/** 返回类路径资源的文件系统路径; 资源不存在时返回null */
	public static String getFullPath(Class clazz, String resource) {
		URL url = clazz.getResource(resource);
		if (url == null) {
			return null;
		}
		try {
			return new File(url.toURI()).getAbsolutePath();
		} catch (Exception e) {
			return url.toString();
		}
	}
}
