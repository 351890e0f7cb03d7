/*
 * Holds a role id and name set once in the constructor; with no setters both values stay as given,
 * null included.
 */
package com.calbedor.idm.client.authorization.bo;

/**
 * 授权处理中的Role(id, name).
 */
public class Role {

	private String id;

	private String name;

	public Role(String id, String name) {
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
