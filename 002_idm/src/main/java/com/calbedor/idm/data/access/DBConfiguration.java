/*
 * Binds a PropertyConfig to a database profile. The profile name and the mapping-file list come
 * from that profile, and loadProperties adds nothing.
 */
package com.calbedor.idm.data.access;

import com.calbedor.idm.common.PropertyConfig;
import com.calbedor.idm.exception.IdMException;

/**
 * 数据库配置类；
 * 
 */
public class DBConfiguration extends PropertyConfig {
	private IDBProfile profile;

	protected DBConfiguration() throws IdMException {
		super();
	}

	public DBConfiguration(IDBProfile profile) throws IdMException {
		this();
		// Rejecting null here lets getProfileName and getHbmFiles dereference the profile without
		// a check.
		if (profile == null)
			throw new IdMException("profile is null.");
		this.profile = profile;
	}

	public String getProfileName() {
		return profile.getName();
	}

	protected void loadProperties() {
	}

	public String[] getHbmFiles() {
		return this.profile.getHbmFiles();
	}
}
