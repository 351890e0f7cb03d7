package com.calbedor.idm.model.usersource;

/**
 * 用户源相关常量值。
 */
public class UserSourceConst
{
	// 外部用户源的用户名格式: 用户源名 + SOURCE_USER_DELIM + 用户名
	public static final String SOURCE_USER_DELIM = "\\";
	// 外部用户源的根组名
	public static final String EXTERNAL_USERSOURCE_ROOT_GROUP_NAME = "ExternalRoot";
}
