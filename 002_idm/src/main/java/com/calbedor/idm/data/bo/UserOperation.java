/*
 * Mutable lookup entry tying an operation code to a display name and a description, with plain
 * accessors.
 */
package com.calbedor.idm.data.bo;

/**
 * 一类用户操作, 以操作代码区分.
 */
public class UserOperation {
	private int id;
	/**
	 * Nothing here checks operationCode for uniqueness, so the same code may appear in several
	 * instances.
	 */
	private String operationCode;
	private String operationName;
	private String desc;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getOperationCode() {
		return operationCode;
	}

	public void setOperationCode(String operationCode) {
		this.operationCode = operationCode;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
