/*
 * Pairs a user name with a group name, both set by the two-argument constructor. The no-argument
 * constructor leaves both names null and id at 0, and the class declares no accessors.
 */
package com.calbedor.idm.data.bo;

/**
 * 用户所属的组织: 用户名与组织名的对应.
 */
public class UserGroupMapping {
	private int id;
	private String userName;
	private String groupName;

	public UserGroupMapping() {
	}

	public UserGroupMapping(String userName, String groupName) {
		this.userName = userName;
		this.groupName = groupName;
	}
}
