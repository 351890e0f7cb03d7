package com.calbedor.idm.data.access;

/**
 * 数据库Profile接口<br>
 */
public interface IDBProfile {

	/**
	 * 获取Profile名称<br>
	 */
	public String getName();

	/**
	 * 获取Profile所定义的映射文件列表<br>
	 */
	public String[] getHbmFiles();
}
