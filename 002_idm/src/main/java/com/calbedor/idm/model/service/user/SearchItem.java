/*
 * Immutable search condition made of an attribute name, a value and a comparison operator.
 * toString writes "name:op:value", the same order SearchItems.buildSearchItems parses.
 */
package com.calbedor.idm.model.service.user;

/**
 * 一个查询条件: 属性名、值和比较方式(like、=、in、>=、<=、>、<).
 */
public class SearchItem {

	private final String name;

	private final String value;

	private final String op;

	/** like为true时模糊查询, 否则精确查询 */
	public SearchItem(String name, String value, boolean like) {
		// like true maps to "like"; false maps to "=".
		this(name, value, like ? "like" : "=");
	}

	public SearchItem(String name, String value, String op) {
		this.name = name;
		this.value = value;
		this.op = op;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getOp() {
		return op;
	}

	public String toString() {
		return name + ":" + op + ":" + value;
	}
}
