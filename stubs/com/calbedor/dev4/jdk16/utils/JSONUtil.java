// Stand-in for the maker's library (com.calbedor.dev4): JSON conversion; delegates to the project's
// com.calbedor.idm.util.JSONUtil except fromJSON with a class map (json-lib). Holds only the members the
// project calls.
package com.calbedor.dev4.jdk16.utils;

import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

public class JSONUtil {

	/** @throws IllegalArgumentException if the text is not a JSON object or array */
	public static void assertValidJSON(String json) {
		if (!com.calbedor.idm.util.JSONUtil.isJsonFormat(json, null))
			throw new IllegalArgumentException("invalid json: " + json);
	}

	public static String getValue(String json, String key) {
		return com.calbedor.idm.util.JSONUtil.getValue(json, key);
	}

	public static String toJSON(Object obj) {
		return com.calbedor.idm.util.JSONUtil.toJSON(obj);
	}

	public static String toJSONArray(List list) {
		return com.calbedor.idm.util.JSONUtil.toJSONArray(list);
	}

	/** a JSON array of the list's objects, each with only the given properties */
	public static String toJSONArray(List list, String[] fields) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < list.size(); i++) {
			sb.append(i > 0 ? "," : "").append(com.calbedor.idm.util.JSONUtil.toJSON(list.get(i), fields));
		}
		return sb.append(']').toString();
	}

	/**
	 * @param classMap property name -&gt; class of nested values, may be null
	 */
	public static Object fromJSON(String json, Class clazz, Map classMap) {
		return JSONObject.toBean(JSONObject.fromObject(json), clazz, classMap);
	}
}
