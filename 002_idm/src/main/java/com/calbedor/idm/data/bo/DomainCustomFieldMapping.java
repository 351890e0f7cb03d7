/*
 * Assigns one custom field, named by tableName and fieldName, to a domain. The domain appears both
 * as domainId and domainName, and the setters do not keep the two in step, so changing one means
 * changing the other; every member is a plain accessor.
 */
package com.calbedor.idm.data.bo;

/**
 * 把一个自定义字段(表名和字段名)分配给一个域.
 */
public class DomainCustomFieldMapping {
	private int id;
	private int domainId;
	private String domainName;
	private String fieldName;
	private String tableName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getDomainId() {
		return domainId;
	}

	public void setDomainId(int domainId) {
		this.domainId = domainId;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
}
