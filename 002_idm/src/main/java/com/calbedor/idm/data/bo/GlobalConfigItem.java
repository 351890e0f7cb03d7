/*
 * Holds one key and its string value plus an id; plain accessors only, so turning the value into
 * another type is left to callers.
 */
package com.calbedor.idm.data.bo;

/**
 * 存在数据库中的一项全局配置, 以配置项的key区分.
 */
public class GlobalConfigItem {
	private int id;
	private String key;
	private String value;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
