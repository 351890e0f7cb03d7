package com.calbedor.idm.data.access;

/**
 * 可缓存对象
 * 
 */
public interface ICacheableObject {

	/**
	 * 获取ID（关键字）属性的值
	 */
	public int getId();

	/**
	 * 获取NAME（名称）属性的值
	 */
	public String getName();
}
