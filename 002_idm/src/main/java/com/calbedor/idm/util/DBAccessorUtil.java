/*
 * Extracts the host part of a JDBC URL, or null when none can be found.
 */
package com.calbedor.idm.util;

/**
 * 数据库访问相关的工具方法
 */
public class DBAccessorUtil {

	/**
	 * 从JDBC URL中取出数据库主机地址, 如 jdbc:mysql://host:3306/ids, jdbc:oracle:thin:@host:1521:ids,
	 * jdbc:sqlserver://host:1433;databaseName=ids. 找不到时返回null.
	 */
	public static String getIPAddr(String jdbcUrl) {
		if (jdbcUrl == null)
			return null;
		// "//" is preferred over "@", and the host runs to the first ':', '/', ';', '?' or ','.
		// E.g. "jdbc:oracle:thin:@h:1521:x" gives "h"; an empty host gives null.
		int begin = jdbcUrl.indexOf("//");
		if (begin >= 0) {
			begin += 2;
		} else if ((begin = jdbcUrl.indexOf('@')) >= 0) {
			begin++;
		} else {
			return null;
		}
		int end = begin;
		while (end < jdbcUrl.length() && ":/;?,".indexOf(jdbcUrl.charAt(end)) < 0)
			end++;
		return end > begin ? jdbcUrl.substring(begin, end) : null;
	}
}
