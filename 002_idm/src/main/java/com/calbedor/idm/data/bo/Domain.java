/*
 * Holds a domain's id, name and default flag with plain accessors; defaultDomain is a primitive
 * boolean, so a new Domain is not the default until setDefaultDomain(true).
 */
package com.calbedor.idm.data.bo;

/**
 * 域, 把用户, 协作应用和自定义字段归在一起.
 */
public class Domain {
	private int id;
	private String name;
	private boolean defaultDomain;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDefaultDomain() {
		return defaultDomain;
	}

	public void setDefaultDomain(boolean defaultDomain) {
		this.defaultDomain = defaultDomain;
	}
}
