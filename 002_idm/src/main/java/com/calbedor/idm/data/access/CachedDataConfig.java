/*
 * Holds configuration in memory as a map of strings behind the IConfig interface. createInstance
 * stores the id, name and updated-time field names and the two cache flags as strings, and the
 * typed getters parse the value on each read. Nothing is loaded or reloaded from outside, LDAP is
 * reported as unused, and no Properties objects are returned.
 */
package com.calbedor.idm.data.access;

import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.common.IConfig;
import com.calbedor.idm.exception.IdMException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CachedDataConfig implements IConfig {
	private Map<String, String> configurations = new HashMap<String, String>();
	@SuppressWarnings("unused")
	private boolean readCached;
	@SuppressWarnings("unused")
	private boolean writeCached;
	
	/**
	 * Private, so instances come only from createInstance.
	 */
	private CachedDataConfig (){}
	
	public static final CachedDataConfig createInstance(boolean readCached, boolean writeCached, 
			String idField, String nameField, String updatedTimeField){
		CachedDataConfig config = new CachedDataConfig ();
		config.setConfig("idField", idField);
		config.setConfig("nameField", nameField);
		config.setConfig("updatedTimeField", updatedTimeField);
		
		// String.valueOf(true) gives "true", which Boolean.valueOf in getConfigAsBool reads back
		// as true.
		config.setConfig("readCached", String.valueOf(readCached));
		config.setConfig("writeCached", String.valueOf(writeCached));
		
		return config;
	}

	@Override
	public void reload() throws IdMException {
		
	}

	@Override
	public String getConfig(String name) {
		return configurations.get(name);
	}

	@Override
	public String getConfig(String name, String defValue) {
		// A key stored with a null value counts as missing. For example, createInstance with a
		// null nameField makes getNameField return "name".
		return configurations.get(name) == null ? defValue : configurations.get(name); 
	}
	
	@Override
	public int getConfigAsInt(String name){
		// There is no default here, so what a missing or non-numeric value gives depends on
		// StringHelper.parseInt.
		return StringHelper.parseInt(configurations.get(name));
	}

	@Override
	public int getConfigAsInt(String name, int defValue) {
		return configurations.get(name) == null ? defValue : StringHelper.parseInt(configurations.get(name));
	}

	@Override
	public boolean getConfigAsBool(String name, boolean defValue) {
		// Any non-null string other than "true" (in any case) gives false, not defValue.
		return configurations.get(name) == null ? defValue : Boolean.valueOf(configurations.get(name)).booleanValue();
	}

	@Override
	public void setConfig(String name, String value) {
		configurations.put(name, value);
	}

	@Override
	public boolean isUsingLDAP() {
		return false;
	}
	
	public boolean isReadCached() {
		return this.getConfigAsBool("readCached", false);
	}

	public boolean isWriteCached() {
		return this.getConfigAsBool("writeCached", false);
	}
	
	public String getIdField() {
		// The default id field is "id".
		return this.getConfig("idField", "id");
	}

	public String getNameField() {
		return this.getConfig("nameField", "name");
	}

	public String getUpdatedTimeField() {
		// There is no default, so this is null unless createInstance was given a value.
		return this.getConfig("updatedTimeField");
	}

	@Override
	public Properties getCustomHBProps() {
		return null;
	}

	@Override
	public Properties getProperties() {
		return null;
	}
}
