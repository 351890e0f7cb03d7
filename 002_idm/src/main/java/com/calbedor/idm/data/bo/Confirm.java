/*
 * Holds one verification code sent for a user's attribute value, with its creation and expiry
 * times and a retry limit. The class never compares expiryTime with the clock, counts retries or
 * checks the code, so callers must do those checks and set confirmed themselves.
 */
package com.calbedor.idm.data.bo;

/**
 * 为验证用户的某个属性值而发送的验证码, 到期前有效.
 */
public class Confirm {
	private int id;
	private String userName;
	private String attrName;
	private String attrValue;
	private int type;
	private String code;
	private long createdTime;
	/**
	 * Set independently of createdTime; nothing here keeps it later than createdTime.
	 */
	private long expiryTime;
	/**
	 * Only stored here; no retry counter exists in this class to compare it with.
	 */
	private int maxRetriedTime;
	/**
	 * Primitive boolean, false on a new record until setConfirmed(true).
	 */
	private boolean confirmed;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAttrName() {
		return attrName;
	}

	public void setAttrName(String attrName) {
		this.attrName = attrName;
	}

	public String getAttrValue() {
		return attrValue;
	}

	public void setAttrValue(String attrValue) {
		this.attrValue = attrValue;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getExpiryTime() {
		return expiryTime;
	}

	public void setExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
	}

	public int getMaxRetriedTime() {
		return maxRetriedTime;
	}

	public void setMaxRetriedTime(int maxRetriedTime) {
		this.maxRetriedTime = maxRetriedTime;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}
}
