// Stand-in for the maker's library (com.calbedor.dev4): JSON conversion with json-lib; getValue and
// toJSONArray(List) delegate to com.calbedor.idm.util.JSONUtil. Holds only the members the project calls.
package com.calbedor.dev4.jdk16.utils;

import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

public class JSONUtil {

	/** @throws net.sf.json.JSONException if the text is not JSON */
	public static void assertValidJSON(String json) {
		if (json == null)
			throw new IllegalArgumentException("json is null");
		JSONSerializer.toJSON(json);
	}

	public static String getValue(String json, String key) {
		return com.calbedor.idm.util.JSONUtil.getValue(json, key);
	}

	/** a map, bean or collection as JSON text */
	public static String toJSON(Object obj) {
		return JSONSerializer.toJSON(obj).toString();
	}

	public static String toJSONArray(List list) {
		return com.calbedor.idm.util.JSONUtil.toJSONArray(list);
	}

	/** a JSON array of the list's objects, each with only the given properties */
	public static String toJSONArray(List list, String[] fields) {
		JSONArray array = new JSONArray();
		for (Object obj : list) {
			JSONObject full = JSONObject.fromObject(obj);
			JSONObject part = new JSONObject();
			for (String field : fields) {
				if (full.has(field))
					part.put(field, full.get(field));
			}
			array.add(part);
		}
		return array.toString();
	}

	/**
	 * @param classMap property name -&gt; class of nested values, may be null
	 */
	public static Object fromJSON(String json, Class clazz, Map classMap) {
		return JSONObject.toBean(JSONObject.fromObject(json), clazz, classMap);
	}
}
