/*
 * Holds one label with its name, description, creator, creating application and two timestamps,
 * and implements ICacheableObject. Both getName and getLabelName read labelName.
 */
package com.calbedor.idm.data.bo;

import com.calbedor.idm.data.access.ICacheableObject;

/**
 * 可以贴在用户等对象上的标签.
 */
public class Label implements ICacheableObject {
	private int id;
	private String labelName;
	private String labelDesc;
	private String createUser;
	private String createCoApp;
	private long createDate;
	private long lastUpdatedTime;

	public Label() {
	}

	/**
	 * Sets only the name and creators; id and both timestamps stay 0 and labelDesc stays null.
	 */
	public Label(String labelName, String createUser, String createCoApp) {
		this.labelName = labelName;
		this.createUser = createUser;
		this.createCoApp = createCoApp;
	}

	/**
	 * Alias of getLabelName, so renaming a label through setLabelName also changes what this
	 * returns.
	 */
	public String getName() {
		return labelName;
	}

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

	public String getLabelDesc() {
		return labelDesc;
	}

	public void setLabelDesc(String labelDesc) {
		this.labelDesc = labelDesc;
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

	public long getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	public void setLastUpdatedTime(long lastUpdatedTime) {
		this.lastUpdatedTime = lastUpdatedTime;
	}
}
