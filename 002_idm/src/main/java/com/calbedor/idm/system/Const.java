package com.calbedor.idm.system;

/**
 * 系统常量值。
 */
public class Const {
	// 用户名中不允许出现的字符
	public static final String[] ILLEGAL_CHARS = { "<", ">", "'", "\"", "\\", ";" };
	// 系统保留的用户名
	public static final String[] RESERVER_USERNAMES = { "admin", "SYSTEM" };
	// 本地配置: 从数据库的IP地址列表, 以;分隔
	public static final String DATABASE_SLALVES = "database.slaves";
}
