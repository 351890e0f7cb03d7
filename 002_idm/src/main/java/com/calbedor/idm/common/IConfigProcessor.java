/*
 * Defines the callbacks for one kind of global configuration item: isSupported tells whether the
 * processor handles a name, onValidate runs before a change, onChanged after it, and the last two
 * supply the default and the selectable values for display.
 */
package com.calbedor.idm.common;

import com.calbedor.idm.data.bo.GlobalConfigItem;
import com.calbedor.idm.exception.IdMException;

public interface IConfigProcessor {

	/**
	 * 在修改配置项之前，将被调用
	 * 
	 * @param name
	 *            配置项名称
	 * @param value
	 *            配置项值
	 */
	public void onValidate(String name, Object value) throws IdMException;

	/**
	 * 判断配置项是否支持
	 */
	public boolean isSupported(String name);

	/**
	 * 在修改配置项之后，将被调用
	 */
	public void onChanged(GlobalConfigItem item) throws IdMException;

	/**
	 * 获取配置项的当前默认值
	 */
	public PropertyValuePair getDefaultValue(GlobalConfigItem item);

	/**
	 * 获取配置项的可选值的显示值
	 */
	public PropertyValuePair[] getOptionValues(GlobalConfigItem item);
}
