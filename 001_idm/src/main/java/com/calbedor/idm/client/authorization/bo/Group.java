/*
 * Holds a group id and name set once in the constructor; with no setters both values stay as
 * given, null included.
 */
package com.calbedor.idm.client.authorization.bo;

/**
 * 授权处理中的Group(id, name).
 */
public class Group {

	private String id;

	private String name;

	public Group(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
