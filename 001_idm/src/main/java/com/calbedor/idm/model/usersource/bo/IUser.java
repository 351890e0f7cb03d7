/*
 * A user identified by a user name and the name of its source.
 */
package com.calbedor.idm.model.usersource.bo;

/**
 * 来自某个用户源的用户
 */
public interface IUser {

	public String getUserName();

	public String getSourceName();
}
