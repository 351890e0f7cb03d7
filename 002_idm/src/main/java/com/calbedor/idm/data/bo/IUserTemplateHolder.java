/*
 * Exposes a user template's name and the user type it applies to.
 */
package com.calbedor.idm.data.bo;

public interface IUserTemplateHolder {

	/**
	 * 获取用户模板名
	 */
	public String getName();

	/**
	 * 获取适用的用户类型
	 */
	public String getType();
}
