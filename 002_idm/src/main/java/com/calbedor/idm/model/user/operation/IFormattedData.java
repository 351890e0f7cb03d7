package com.calbedor.idm.model.user.operation;

import java.util.Map;

/**
 * @Description 格式数据封装
 *
 */
public interface IFormattedData {
	/**
	 * 获取数据标题
	 * @return
	 */
	public String getTitle();
	
	/**
	 * 获取X轴key
	 * @return
	 */
	public String getXKey();
	
	/**
	 * 获取Y轴key
	 * @return
	 */
	public String getYKey();
	
	/**
	 * 获取Z轴key
	 * @return
	 */
	public String getZKey();
	
	/**
	 * 获取数据map
	 * @return
	 */
	public Map<Object, Object> getMap();
	
	/**
	 * 根据key获取对应的value
	 * @param keys
	 * @return
	 */
	public String getValue(String... keys);
	
	/**
	 * 获取所有的key
	 * @return
	 */
	public String[] getKeys();
	
	/**
	 * 获取所有数据的value值
	 * @return
	 */
	public Object[] getValues();
	
	/**
	 * 获取数据的个数
	 * @return
	 */
	public int getSize();
}
