/*
 * Mutable link row that pairs a user, by id and name, with a co-application, by id and name, plus
 * a source name.
 */
package com.calbedor.idm.data.bo;

/**
 * 用户访问某个协作应用的权限.
 */
public class UserCoAppAssignment {
	private int id;
	/**
	 * Ids and names are independent fields: setting userId does not fill userName, nor the
	 * reverse. Both must be set to keep the row in step, and the same holds for the co-application
	 * pair.
	 */
	private int userId;
	private String userName;
	private String sourceName;
	private int coAppId;
	private String coAppName;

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

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public int getCoAppId() {
		return coAppId;
	}

	public void setCoAppId(int coAppId) {
		this.coAppId = coAppId;
	}

	public String getCoAppName() {
		return coAppName;
	}

	public void setCoAppName(String coAppName) {
		this.coAppName = coAppName;
	}
}
