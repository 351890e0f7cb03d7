/*
 * Hands out the IDataSecurity to use: the cached instance when one is set, otherwise a new
 * DefaultDataSecurity.
 */
package com.calbedor.idm.security;

public class DataSecurityFactory {

	private static IDataSecurity dataSecurity = null;

	/**
	 * 取得默认数据安全类
	 * 
	 */
	public static IDataSecurity getDefaultDataSecurity() {
		if (dataSecurity != null)
			return dataSecurity;

		return new DefaultDataSecurity();
	}
}
