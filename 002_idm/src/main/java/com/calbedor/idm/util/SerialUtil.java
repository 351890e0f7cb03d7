/*
 * Reads one Java-serialized object from a classpath resource, logging and returning null when the
 * resource is missing or reading fails.
 */
package com.calbedor.idm.util;

import java.io.InputStream;
import java.io.ObjectInputStream;

import org.apache.log4j.Logger;

/**
 * 序列化对象的读取
 */
public class SerialUtil {

	private static final Logger LOG = Logger.getLogger(SerialUtil.class);

	/** 从类路径资源读取序列化的对象; 失败时返回null */
	public static Object loadObject(String resource) {
		// A name without a leading slash is resolved relative to this class's package, so
		// "/data.ser" is looked up at the classpath root.
		InputStream in = SerialUtil.class.getResourceAsStream(resource);
		if (in == null) {
			LOG.error("resource not found: " + resource);
			return null;
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(in);
			try {
				return ois.readObject();
			} finally {
				// Closing the object stream also closes the resource stream beneath it.
				ois.close();
			}
		} catch (Exception e) {
			LOG.error("fail to load object from " + resource, e);
			return null;
		}
	}
}
