/*
 * Mutable record of one password value for a user, identified by id and name, with a reset counter
 * and a creation time.
 */
package com.calbedor.idm.data.bo;

/**
 * 用户用过的密码, 保存下来以拒绝重复使用.
 */
public class UserPassword {
	private int id;
	private int userId;
	private String userName;
	/**
	 * Stored exactly as passed to setPassword. This class does no hashing or comparison, so any
	 * history check is done by the code that reads these records.
	 */
	private String password;
	/**
	 * Plain int counter that nothing in this class increments.
	 */
	private int passwordResetTimes;
	private long createdTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getPasswordResetTimes() {
		return passwordResetTimes;
	}

	public void setPasswordResetTimes(int passwordResetTimes) {
		this.passwordResetTimes = passwordResetTimes;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
}
