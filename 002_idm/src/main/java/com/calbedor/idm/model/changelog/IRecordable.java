package com.calbedor.idm.model.changelog;

import com.calbedor.idm.data.bo.AttributeChangeLog;

import java.util.Map;

/**
 * 记录审计日志接口
 */
public interface IRecordable {

	/**
	 * 获取所有变更属性
	 * 
	 * @return
	 */
	public Map<String, AttributeChangeLog> getAllChangedAtrribute();
	
	/**
	 * 获取变更对象类型
	 * @return
	 */
	public String getChangedObjectType();
	
	/**
	 * 获取变更对象Key
	 * @return
	 */
	public String getChangedObjectKey();

}
