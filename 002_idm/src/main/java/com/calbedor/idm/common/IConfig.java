package com.calbedor.idm.common;

import com.calbedor.idm.exception.IdMException;

import java.util.Properties;

/** 获取配置信息接口 */
public interface IConfig {
	/**
	 * 获取指定配置项(非空){@code cfgKey}的值
	 * 
	 * @param cfgKey
	 *            指定要获取的配置项的键
	 * @return 如果有配置项{@code cfgKey}则返回真实配置值|否则为<i>null</i>
	 */
	public String getConfig(String cfgKey);

	/**
	 * 获取指定配置项(非空){@code cfgKey}的值
	 * 
	 * @param cfgKey
	 *            指定要获取的配置项的键
	 * @param defVal
	 *            -默认值
	 * @return 如果有配置项{@code cfgKey}则返回真实配置值|否则为{@code defVal}
	 */
	public String getConfig(String cfgKey, String defVal);

	/**
	 * 获取指定配置项(非空){@code cfgKey}的值，并转换为整型
	 * 
	 * @param cfgKey
	 *            指定要获取的配置项的键
	 * @return 如果有配置项{@code cfgKey}则返回真实配置值|否则为0
	 */
	public int getConfigAsInt(String cfgKey);

	/**
	 * 获取指定配置项(非空){@code cfgKey}的值，并转换为整型
	 * 
	 * @param cfgKey
	 *            指定要获取的配置项的键
	 * @param defVal
	 *            -默认值
	 * @return 如果有配置项{@code cfgKey}则返回真实配置值|否则为{@code defVal}
	 */
	public int getConfigAsInt(String cfgKey, int defVal);

	/**
	 * 获取指定配置项(非空){@code cfgKey}的值，并转换为布尔
	 * 
	 * @param cfgKey
	 *            指定要获取的配置项的键
	 * @param defVal
	 *            -默认值
	 * @return 如果有配置项{@code cfgKey}则返回真实配置值|否则为{@code defVal}
	 */
	public boolean getConfigAsBool(String cfgKey, boolean defVal);

	/**
	 * 设置指定键{@code cfgKey}的配置值{@code cfgValue}
	 * 
	 * @param cfgKey
	 *            配置的键
	 * @param cfgValue
	 *            配置的值
	 */
	public void setConfig(String cfgKey, String cfgValue);

	/**
	 * 当前配置是否使用LDAP存储用户
	 * 
	 * @return true-当前为LDAP模式|false-非LDAP模式
	 */
	public boolean isUsingLDAP();

	/**
	 * 加载或重新装载当前配置项
	 * 
	 * @throws IdMException
	 */
	public void reload() throws IdMException;

	/**
	 * 获取自定义HB的配置
	 * 
	 * @return 自定义的HB配置
	 */
	public Properties getCustomHBProps();

	/**
	 * 获取当前所有系统配置属性
	 * 
	 * @return 当前所有系统配置属性
	 */
	public Properties getProperties();
}
