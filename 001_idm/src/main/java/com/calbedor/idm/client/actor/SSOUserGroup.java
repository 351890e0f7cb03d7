/*
 * Links a user name to a group DN and the user's order within that group.
 * StdHttpSessionBasedActor.listUserGroupInfo fills one per parsed group entry.
 */
package com.calbedor.idm.client.actor;

/**
 * 用户的组信息模型
 */
public class SSOUserGroup {
	
	private String userName;
	
	private String groupDN;
	
	/**
	 * Stays 0 until set.
	 */
	private int userOrderInGroup;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getGroupDN() {
		return groupDN;
	}

	public void setGroupDN(String groupDN) {
		this.groupDN = groupDN;
	}

	public int getUserOrderInGroup() {
		return userOrderInGroup;
	}

	public void setUserOrderInGroup(int userOrderInGroup) {
		this.userOrderInGroup = userOrderInGroup;
	}

	@Override
	public String toString() {
		return "SSOUserGroup [userName=" + userName + ", groupDN=" + groupDN
				+ ", userOrderInGroup=" + userOrderInGroup + "]";
	}
	
}
