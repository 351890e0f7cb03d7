package com.calbedor.idm.data.bo;

/**
 * One global configuration entry stored in the database, keyed by its config key.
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
