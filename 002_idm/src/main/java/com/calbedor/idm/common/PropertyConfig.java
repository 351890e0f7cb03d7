/*
 * Loads system settings into an EncryptedProperties built with a fixed list of key names, reading
 * /security.ini and then /trsids.properties, and serves typed lookups through PropertyUtil.
 * initialize fills a fresh object and assigns it to the volatile field only at the end, so readers
 * see either the old set or the complete new one. reload serializes re-reads. A PropertyConfig
 * built with false has a null configs until reload is called.
 */
package com.calbedor.idm.common;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.system.EncryptedProperties;
import com.calbedor.idm.util.MapUtil;
import com.calbedor.idm.util.PropertyUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 属性配置服务
 * 
 */
public class PropertyConfig implements IConfig {
	/** Log4j 对象 */
	private static final Logger LOG = Logger.getLogger(PropertyConfig.class);

	/**
	 * Key names passed to every EncryptedProperties that initialize creates.
	 */
	private static final String[] encryptedNames = { "hibernate.connection.username", "hibernate.connection.password", "backPort" };

	/** 设置数据访问器的类名 */
	public static final String DBACCESSOR_CLASS = "IDBAccessor.class";

	/**
	 * 设置sessionFactory协调器的类名
	 */
	public static final String SESSIONFACTORY_COODINATOR_CLASS = "Hb3DataAccessor.ISessionFactoryCoordinator.class";
	/**
	 * 设置线程在没有任务的情况下暂停的时间(ms)
	 */
	public static final String SEVICE_THREAD_SLEEP_MS = "st.sleep.ms";

	/** 加载的系统配置 */
	private volatile EncryptedProperties configs;

	/**
	 * 默认配置最简单属性工厂本对象
	 * 
	 * @throws IdMException
	 */
	public PropertyConfig() throws IdMException {
		// Loads at once; initialize only logs files that are missing or fail to load.
		this(true);
	}

	/**
	 * 配置最简单属性工厂本对象
	 * 
	 * @param isInit
	 *            如果为<i>true</i>则加载自身的配置，为<i>false</i>则不加载属性配置
	 * @throws IdMException
	 */
	public PropertyConfig(boolean isInit) throws IdMException {
		// With false nothing is loaded, so getConfig and setConfig with non-empty arguments fail
		// on the null field until reload runs.
		if (isInit)
			initialize();
	}

	/**
	 * 获取指定配置项(非空){@code cfgKey}的值
	 * 
	 * @param cfgKey
	 *            指定要获取的配置项的键
	 * @return 如果有配置项{@code cfgKey}则返回真实配置值|否则为<i>null</i>
	 */
	public String getConfig(String cfgKey) {
		// Keys that StringHelper.isEmpty rejects return null without a lookup.
		if (StringHelper.isEmpty(cfgKey))
			return null;
		return configs.getProperty(cfgKey);
	}

	/**
	 * 获取指定配置项(非空){@code cfgKey}的值
	 * 
	 * @param cfgKey
	 *            指定要获取的配置项的键
	 * @param defValue
	 *            -默认值
	 * @return 如果有配置项{@code cfgKey}则返回真实配置值|否则为{@code defValue}
	 */
	public String getConfig(String cfgKey, String defValue) {
		// Unlike the one-argument form there is no empty-key check here; key handling and the
		// default are left to PropertyUtil.getPropertyAsGBK.
		return PropertyUtil.getPropertyAsGBK(configs, cfgKey, defValue);
	}

	/**
	 * 获取指定配置项(非空){@code cfgKey}的值，并转换为整型
	 * 
	 * @param cfgKey
	 *            指定要获取的配置项的键
	 * @return 如果有配置项{@code cfgKey}则返回真实配置值|否则为0
	 */
	public int getConfigAsInt(String cfgKey) {
		// Same as the two-argument form with a default of 0.
		return PropertyUtil.getPropertyAsInt(configs, cfgKey, 0);
	}

	/**
	 * 获取指定配置项(非空){@code cfgKey}的值，并转换为整型
	 * 
	 * @param cfgKey
	 *            指定要获取的配置项的键
	 * @param defValue
	 *            默认值
	 * @return 如果有配置项{@code cfgKey}则返回真实配置值|否则为{@code defValue}
	 */
	public int getConfigAsInt(String cfgKey, int defValue) {
		return PropertyUtil.getPropertyAsInt(configs, cfgKey, defValue);
	}

	/**
	 * 设置指定键{@code cfgKey}的配置值{@code cfgValue}
	 * 
	 * @param cfgKey
	 *            配置的键
	 * @param cfgValue
	 *            配置的值
	 */
	public void setConfig(String cfgKey, String cfgValue) {
		// Null keys or values are ignored, since the underlying Properties table rejects nulls
		// with NullPointerException.
		if (cfgKey == null || cfgValue == null)
			return;

		// Writes into the live object, so every reader sees the change at once, but the next
		// reload replaces configs and drops it.
		configs.setProperty(cfgKey, cfgValue);
	}

	@Override
	public String toString() {
		return configs.toString();
	}

	/**
	 * 当前配置中指定userStore且类型为"LDAP"时返回true;否则为false;
	 * 
	 * @return true-当前为LDAP模式|false-非LDAP模式
	 */
	public boolean isUsingLDAP() {
		// Exact, case-sensitive match, so "ldap" or a missing userStore gives false.
		return "LDAP".equals(getConfig("userStore"));// LDAP标记
	}

	public boolean getConfigAsBool(String cfgKey, boolean defValue) {
		return PropertyUtil.getPropertyAsBool(configs, cfgKey, defValue);
	}

	/** 载入配置 */
	protected void initialize() throws IdMException {
		EncryptedProperties newConfigs = new EncryptedProperties(PropertyConfig.encryptedNames);
		Properties tmpProps = null;
		try {
			// Each file loads in its own try, so a missing /security.ini does not stop
			// /trsids.properties from loading.
			tmpProps = PropertyUtil.assertAndLoadFromResource("/security.ini");
			newConfigs.putAll(tmpProps);
		} catch (Exception ex) {
			LOG.info("the old security config file [/security.ini] not exist yet, so get an exception(" + ex + "); so this can ignored!");
		}
		try {
			// Loaded second, so its entries are put after those of /security.ini.
			tmpProps = PropertyUtil.assertAndLoadFromResource("/trsids.properties");
			newConfigs.putAll(tmpProps);
			if (LOG.isDebugEnabled()) {
				LOG.debug("loaded properties from[/trsids.properties]:" + tmpProps + ",modifiedProperties:"
						+ MapUtil.toString(newConfigs.getModifiedProperties()));
			}
		} catch (Exception ex) {
			LOG.info("the config file [/trsids.properties] not exist!");
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("loaded sysconfig: " + newConfigs);
		}
		// Marked initialized and assigned last, so other threads reading the volatile field never
		// get a partly filled set.
		newConfigs.setInitialized(true);
		configs = newConfigs;
	}

	/**
	 * @throws IdMException
	 * 
	 * @see com.calbedor.idm.common.IConfig#reload()
	 */
	public synchronized void reload() throws IdMException {
		// Synchronized so that two reloads run one at a time; readers take no lock and keep the
		// old set until initialize swaps it.
		initialize();
	}

	/**
	 * 获取自定义HB的配置
	 * 
	 * @return 自定义的HB配置
	 */
	public Properties getCustomHBProps() {
		// Selection of the "hibernate" entries is left to PropertyUtil.getSubProperties.
		return PropertyUtil.getSubProperties(configs, "hibernate");

	}

	/**
	 * 返回当前配置信息
	 * 
	 * @return 当前配置信息
	 */
	public Properties getProperties() {
		// Returns the live object, so changes by callers reach all readers until the next reload.
		return configs;
	}
}
