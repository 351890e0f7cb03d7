// Stand-in for the maker's library (com.calbedor.dev4): builds a JSON object key by key.
// Holds only the members the project calls.
package com.calbedor.dev4.jdk16.utils;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

public class JSONBuilder {
	private final JSONObject json = new JSONObject();

	public JSONBuilder add(String key, Object value) {
		json.element(key, value == null ? JSONNull.getInstance() : value);
		return this;
	}

	public String toJSONObjString() {
		return json.toString();
	}
}
