/*
 * Static JDBC helpers: tryConnect loads a driver class and opens a connection, getDbAndDriverInfo
 * reads that connection's metadata into a DbInfo, and closeConnection releases it. The caller owns
 * the connection between these calls.
 */
package com.calbedor.idm.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * JDBC连接工具
 */
public class DbUtil {

	private static final Logger LOG = Logger.getLogger(DbUtil.class);

	/** 加载驱动并建立连接 */
	public static Connection tryConnect(String driverClass, String url, String userName, String password)
			throws ClassNotFoundException, SQLException {
		// Loading the class lets a driver that registers itself in a static initializer be found
		// by DriverManager on the next line; an unknown class throws ClassNotFoundException.
		Class.forName(driverClass);
		return DriverManager.getConnection(url, userName, password);
	}

	public static DbInfo getDbAndDriverInfo(Connection conn, String driverClass) throws SQLException {
		DatabaseMetaData meta = conn.getMetaData();
		// For example, product "H2" with version "1.4" gives db "H2 1.4".
		return new DbInfo(meta.getURL(), meta.getDatabaseProductName() + " " + meta.getDatabaseProductVersion(),
			driverClass + " (" + meta.getDriverName() + " " + meta.getDriverVersion() + ")");
	}

	public static void closeConnection(Connection conn) {
		if (conn == null) {
			return;
		}
		try {
			conn.close();
		} catch (SQLException e) {
			// Close failures are logged and swallowed, so it can run in a finally block.
			LOG.warn("fail to close connection: " + e);
		}
	}

	public static boolean isH2Driver(String driverClass) {
		return "org.h2.Driver".equals(driverClass);
	}
}
