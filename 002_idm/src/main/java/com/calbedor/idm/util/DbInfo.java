/*
 * Holds the JDBC URL, database product, driver description and dialect of a connection, and
 * renders them together through toString.
 */
package com.calbedor.idm.util;

/**
 * 数据库及其JDBC驱动的信息
 */
public class DbInfo {

	private String jdbcUrl;

	private String dbProduct;

	private String driver;

	private String dialect;

	public DbInfo() {
	}

	/**
	 * Package-private: DbUtil.getDbAndDriverInfo fills it from connection metadata, and the
	 * dialect stays null until setDialect is called.
	 */
	DbInfo(String jdbcUrl, String dbProduct, String driver) {
		this.jdbcUrl = jdbcUrl;
		this.dbProduct = dbProduct;
		this.driver = driver;
	}

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public void setDialect(String dialect) {
		this.dialect = dialect;
	}

	public String toString() {
		return new StringBuilder("DbInfo[url=").append(jdbcUrl).append(", db=").append(dbProduct).append(", driver=")
			.append(driver).append(", dialect=").append(dialect).append(']').toString();
	}
}
