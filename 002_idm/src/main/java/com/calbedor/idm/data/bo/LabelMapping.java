/*
 * Holds one rule that attaches the label named by labelName to objects of objectType whose
 * attributeName equals attributeValue, plus who created it and when. The label is referenced by
 * name rather than by id, and nothing here checks that it exists. Every member is a plain
 * accessor.
 */
package com.calbedor.idm.data.bo;

/**
 * 给属性为给定值的对象贴上标签.
 */
public class LabelMapping {
	private int id;
	private String labelName;
	private String objectType;
	private String attributeName;
	private String attributeValue;
	private String createUser;
	private String createCoApp;
	/**
	 * Primitive long, 0 until setCreateDate is called; unlike MessageData, no clock is read here.
	 */
	private long createDate;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLabelName() {
		return labelName;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public String getCreateCoApp() {
		return createCoApp;
	}

	public void setCreateCoApp(String createCoApp) {
		this.createCoApp = createCoApp;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}
}
