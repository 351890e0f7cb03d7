/*
 * Mutable link row that pairs a user, by id and name, with a domain, by id and name, plus a
 * creation time held in a long.
 */
package com.calbedor.idm.data.bo;

/**
 * 用户与域的所属关系.
 */
public class UserDomain {
	private int id;
	private int userId;
	private String userName;
	private int domainId;
	private String domainName;
	/**
	 * Defaults to 0 rather than to the current time, unlike Notification and UserRealNameInfo, so
	 * it stays 0 unless setCreatedTime is called.
	 */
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

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
}
