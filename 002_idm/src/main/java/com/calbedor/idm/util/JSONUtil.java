/*
 * Converts objects to JSON text and back with json-lib. Every serialization uses a fresh
 * JsonConfig from config(), and toJSONArray with excludes adds property exclusions to its own
 * copy. The parsing methods catch every exception, log it and return null. They map JSON null to
 * Java null through toStr.
 */
package com.calbedor.idm.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.JsonConfig;
import net.sf.json.util.CycleDetectionStrategy;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

/**
 * JSON与对象的转换(json-lib)
 */
public class JSONUtil {

	private static final Logger LOG = Logger.getLogger(JSONUtil.class);

	/**
	 * A new config on each call, so excludes set in one call cannot leak into another.
	 */
	private static JsonConfig config() {
		JsonConfig config = new JsonConfig();
		// With LENIENT, an object that refers back to itself is serialized without throwing.
		config.setCycleDetectionStrategy(CycleDetectionStrategy.LENIENT);
		return config;
	}

	/** 集合与数组转为JSON数组, 其余转为JSON对象 */
	public static String toJSON(Object obj) {
		// Null input returns null rather than the text "null".
		if (obj == null) {
			return null;
		}
		if (obj instanceof Collection || obj.getClass().isArray()) {
			return JSONArray.fromObject(obj, config()).toString();
		}
		return JSONObject.fromObject(obj, config()).toString();
	}

	/** 只输出bean的指定属性 */
	public static String toJSON(Object bean, String... propertyNames) {
		JSONObject json = new JSONObject();
		// Each name is read through bean getters, nested paths such as "a.b" included. A failing
		// read is logged and written as JSON null, so every requested name appears in the output.
		for (int i = 0; i < propertyNames.length; i++) {
			Object value = null;
			try {
				value = PropertyUtils.getProperty(bean, propertyNames[i]);
			} catch (Exception e) {
				LOG.warn("fail to get property [" + propertyNames[i] + "] of " + bean + ": " + e);
			}
			// json-lib's element drops a key whose value is null, so an explicit JSONNull keeps
			// the key.
			json.element(propertyNames[i], value == null ? JSONNull.getInstance() : value, config());
		}
		return json.toString();
	}

	public static String toMapJSON(Map map) {
		return JSONObject.fromObject(map, config()).toString();
	}

	public static String toJSONArray(List list) {
		return JSONArray.fromObject(list, config()).toString();
	}

	/** 集合转为JSON数组, 不输出指定属性 */
	public static String toJSONArray(List list, String... excludes) {
		JsonConfig config = config();
		// Excluded property names are left out of each list element.
		config.setExcludes(excludes);
		return JSONArray.fromObject(list, config).toString();
	}

	/**
	 * 转为指定类型的对象; 目标为Map时各值转为字符串(JSON null为null). JSON不合法时返回null
	 */
	public static Object fromJSON(String json, Class clazz) {
		try {
			// Only a JSON object is accepted; array text or bad syntax throws, and the catch turns
			// that into null.
			JSONObject jsonObj = JSONObject.fromObject(json);
			if (!Map.class.isAssignableFrom(clazz)) {
				return JSONObject.toBean(jsonObj, clazz);
			}
			Map result = new HashMap();
			// For map targets each value is made a string: {"a":1,"b":null,"c":[1]} gives a="1",
			// b=null, c="[1]".
			for (Iterator it = jsonObj.keys(); it.hasNext();) {
				String key = (String) it.next();
				result.put(key, toStr(jsonObj.get(key)));
			}
			return result;
		} catch (Exception e) {
			LOG.warn("fail to parse json [" + json + "] as " + clazz + ": " + e);
			return null;
		}
	}

	/** JSON对象中某个键的值(字符串形式); 不存在或JSON不合法时返回null */
	public static String getValue(String json, String key) {
		try {
			JSONObject jsonObj = JSONObject.fromObject(json);
			// A missing key and a key holding JSON null both give null; only a real value reaches
			// toString.
			return jsonObj.has(key) ? toStr(jsonObj.get(key)) : null;
		} catch (Exception e) {
			LOG.warn("fail to get [" + key + "] from json [" + json + "]: " + e);
			return null;
		}
	}

	private static String toStr(Object value) {
		return (value == null || value instanceof JSONNull) ? null : value.toString();
	}

	/** 是否为JSON对象或数组形式的串 */
	public static boolean isJsonFormat(String str, JsonConfig jsonConfig) {
		try {
			// A null jsonConfig falls back to the default config. Text that parses to anything
			// other than an object or array, or fails to parse, returns false.
			JSON json = JSONSerializer.toJSON(str, jsonConfig == null ? config() : jsonConfig);
			return json instanceof JSONObject || json instanceof JSONArray;
		} catch (Exception e) {
			return false;
		}
	}
}
