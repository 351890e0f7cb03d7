/*
 * Pairs a property name with a sort direction and renders them as text to append to SQL.
 */
package com.calbedor.idm.data.service;

public class OrderBy {
	// 排序属性名
	String property;
	// 排序，升序还是降序
	String order;

	public OrderBy(String property, String order) {
		this.property = property;
		this.order = order;
	}

	/**
	 * 功能描述 : 转成SQL 可直接拼在SQL语句后
	 * @return
	 */
	public String toSQL() {
		StringBuffer buffer = new StringBuffer();
		// For example ("name", "desc") gives "name desc", and a null part prints as "null".
		buffer.append(this.property).append(" ").append(this.order);
		return buffer.toString();
	}

	public String getProperty() {
		return property;
	}


	public String getOrder() {
		return order;
	}
}
