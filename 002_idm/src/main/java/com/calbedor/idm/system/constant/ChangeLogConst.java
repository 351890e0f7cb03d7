/*
 * Values telling whether a user or a collaborating application made a change.
 */
package com.calbedor.idm.system.constant;

/**
 * 属性变更日志的操作者类型。
 */
public class ChangeLogConst {
	public static final String OPERTORTYPE_USER = "user";
	public static final String OPERTORTYPE_COAPP = "coApp";
}
