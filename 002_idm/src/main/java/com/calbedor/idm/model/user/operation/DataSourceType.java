package com.calbedor.idm.model.user.operation;

/**
 * @Description 原始数据源（数据DB）类型
 *
 */
public enum DataSourceType {
	/** JDBC方式获取原始数据 **/
	JDBC
}
