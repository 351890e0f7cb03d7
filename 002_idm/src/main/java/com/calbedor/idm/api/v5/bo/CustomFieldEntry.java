/*
 * Mutable bean describing one custom field's metadata together with its current value. It has no
 * logic: each private field has a plain getter and setter, with booleans read through is-prefixed
 * getters. A bean-based JSON writer therefore emits each value under its field name.
 */
package com.calbedor.idm.api.v5.bo;

/**
 * API返回给应用的一个扩展属性(元数据与当前值), 按bean属性输出为JSON
 */
public class CustomFieldEntry {

	/**
	 * No rule here ties fieldName to tableName or displayName; any of them may be null.
	 */
	private String fieldName;
	private String displayName;
	/**
	 * Booleans default to false until set, so a partly filled entry reports the field as optional
	 * and shown on no page.
	 */
	private boolean basicAttribute;
	private String dataType;
	private boolean displayInAdminAddPage;
	private boolean displayInAdminEditPage;
	private boolean displayInAdminReadPage;
	private boolean displayInCoAppApply;
	private boolean displayInRegPage;
	private boolean displayInSelfPage;
	private String formElementType;
	/**
	 * Stored and returned exactly as given; this class does no escaping or checking of the text.
	 */
	private String html;
	private boolean notNull;
	private String tableName;
	/**
	 * Null until set, which is distinct from an empty value.
	 */
	private String value;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * The is prefix is what bean introspection expects for a boolean property, which yields the
	 * name basicAttribute.
	 */
	public boolean isBasicAttribute() {
		return basicAttribute;
	}

	public void setBasicAttribute(boolean basicAttribute) {
		this.basicAttribute = basicAttribute;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public boolean isDisplayInAdminAddPage() {
		return displayInAdminAddPage;
	}

	public void setDisplayInAdminAddPage(boolean displayInAdminAddPage) {
		this.displayInAdminAddPage = displayInAdminAddPage;
	}

	public boolean isDisplayInAdminEditPage() {
		return displayInAdminEditPage;
	}

	public void setDisplayInAdminEditPage(boolean displayInAdminEditPage) {
		this.displayInAdminEditPage = displayInAdminEditPage;
	}

	public boolean isDisplayInAdminReadPage() {
		return displayInAdminReadPage;
	}

	public void setDisplayInAdminReadPage(boolean displayInAdminReadPage) {
		this.displayInAdminReadPage = displayInAdminReadPage;
	}

	public boolean isDisplayInCoAppApply() {
		return displayInCoAppApply;
	}

	public void setDisplayInCoAppApply(boolean displayInCoAppApply) {
		this.displayInCoAppApply = displayInCoAppApply;
	}

	public boolean isDisplayInRegPage() {
		return displayInRegPage;
	}

	public void setDisplayInRegPage(boolean displayInRegPage) {
		this.displayInRegPage = displayInRegPage;
	}

	public boolean isDisplayInSelfPage() {
		return displayInSelfPage;
	}

	public void setDisplayInSelfPage(boolean displayInSelfPage) {
		this.displayInSelfPage = displayInSelfPage;
	}

	public String getFormElementType() {
		return formElementType;
	}

	public void setFormElementType(String formElementType) {
		this.formElementType = formElementType;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public boolean isNotNull() {
		return notNull;
	}

	public void setNotNull(boolean notNull) {
		this.notNull = notNull;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
