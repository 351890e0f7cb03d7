/*
 * Minimal mutable pair of a numeric id and a name, with plain accessors and no other state.
 */
package com.calbedor.idm.data.bo;

/**
 * 统计报表的定义, 按名称查找.
 */
public class StatisticReport {
	private int id;
	private String name;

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
}
