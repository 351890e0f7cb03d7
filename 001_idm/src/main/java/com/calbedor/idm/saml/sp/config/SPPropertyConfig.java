/*
 * Holds a service provider's settings as a Properties object loaded from a classpath resource, and
 * answers typed lookups on it. The constructor picks the resource name and loads it at once
 * through init and initialize. reload later re-reads the same name and swaps in the result. Every
 * lookup and setConfig works on whichever Properties object is current at the time of the call.
 */
package com.calbedor.idm.saml.sp.config;

import com.calbedor.idm.common.IConfig;
import com.calbedor.idm.util.PropertyUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.Properties;

import org.apache.log4j.Logger;

public class SPPropertyConfig implements IConfig {
	private static final Logger logger = Logger.getLogger(SPPropertyConfig.class);

	public final static String DBACCESSOR_CLASS = "IDBAccessor.class";
	public final static String DEFAULT_CONFIG_FILE_NAME = "/trsids-agent.properties";
	public final static String TEST_CONFIG_FILE_NAME_SIMPLE = "/trsids-sp-forUnitTestOnly_simple.properties";
	public final static String TEST_CONFIG_FILE_NAME_SAML = "/trsids-sp-forUnitTestOnly_saml.properties";
	public final static String SEVICE_THREAD_SLEEP_MS = "st.sleep.ms";

	private Properties configs;
	private String configFileName;

	public SPPropertyConfig(String configFileName) {
		logger.debug("configFileName: " + configFileName);
		// An empty or null name is replaced by DEFAULT_CONFIG_FILE_NAME, and the stored name is
		// also what reload uses later.
		if (StringHelper.isEmpty(configFileName)) {
			logger.warn("configFileName is null, init with default configFile: " + DEFAULT_CONFIG_FILE_NAME);
			configFileName = DEFAULT_CONFIG_FILE_NAME;
		}
		this.configFileName = configFileName;
		init(configFileName);
	}

	public void init(String configFileName) {
		initialize(configFileName);
	}

	/**
	 * get config
	 * 
	 * @param cfgKey
	 * @return null if cfgKey is null or empty
	 */
	public String getConfig(String cfgKey) {
		if (StringHelper.isEmpty(cfgKey)) {
			return null;
		}
		// Reads the raw stored value directly, unlike the two-argument overload, which goes
		// through PropertyUtil with a default.
		return this.configs.getProperty(cfgKey);
	}

	public String getConfig(String cfgKey, String defValue) {
		return PropertyUtil.getPropertyAsGBK(configs, cfgKey, defValue);
	}

	public int getConfigAsInt(String cfgKey) {
		// Passes 0 as the default value, so a zero result may also mean the key was never set.
		return PropertyUtil.getPropertyAsInt(configs, cfgKey, 0);
	}

	public int getConfigAsInt(String cfgKey, int defValue) {
		return PropertyUtil.getPropertyAsInt(configs, cfgKey, defValue);
	}

	/**
	 * set config
	 * 
	 * @param cfgKey
	 * @param cfgValue
	 */
	public void setConfig(String cfgKey, String cfgValue) {
		// A null key or value is ignored, since Properties, being a Hashtable, rejects nulls. The
		// change lives only in memory and is not written back to the file.
		if (cfgKey == null || cfgValue == null) {
			return;
		}
		this.configs.setProperty(cfgKey, cfgValue);
	}

	public String toString() {
		return this.configs.toString();
	}

	public boolean isUsingLDAP() {
		// Exact, case-sensitive match on the userStore setting; an unset value gives false.
		return "LDAP".equals(getConfig("userStore"));
	}

	public boolean getConfigAsBool(String cfgKey, boolean defValue) {
		return PropertyUtil.getPropertyAsBool(configs, cfgKey, defValue);
	}

	/**
	 * 初始化配置信息
	 * 
	 */
	protected void initialize(String configFileName) {
		Properties currConfigs = PropertyUtil.loadFromResource(this.getClass(), configFileName);
		if (logger.isDebugEnabled()) {
			logger.debug("[Inject config]: " + currConfigs);

		}
		// 修改内存中配置对象
		this.configs = currConfigs;
	}

	/**
	 * 重新加载该配置文件
	 */
	public synchronized void reload() {
		initialize(configFileName);
	}

	public Properties getCustomHBProps() {
		return PropertyUtil.getSubProperties(configs, "hibernate");
	}

	/**
	 * @return the configs
	 */
	public Properties getProperties() {
		return configs;
	}
}
