/*
 * Holds a fixed internal source plus every UserSource row loaded from the database during start.
 * Each loaded source is given this manager and started. Lookups send names that
 * UserCreator.isInternalSource recognises to the internal source and other names to the map. An
 * unknown name yields null for both the source and its accessor. stop empties the map but leaves
 * the internal source.
 */
package com.calbedor.idm.model.usersource.impl;

import com.calbedor.idm.data.bo.UserSource;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.usersource.IUserSourceManager;
import com.calbedor.idm.model.usersource.UserCreator;
import com.calbedor.idm.model.usersource.accessor.IUserSourceAccessor;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户源: IDS自身的用户源(ids_internal)及数据库中配置的各外部用户源. 外部用户源在启动时载入并启动.
 */
public class UserSourceManager implements IUserSourceManager, IContextModule {

	/**
	 * Never stored in the map, so only the isInternalSource test leads to it.
	 */
	private final UserSource internalSource = new UserSource();

	private final Map<String, UserSource> sources = new HashMap<String, UserSource>();

	public void start(IDSContext idsCtx) throws IdMException {
		// Filled in on each start, before the database sources are loaded.
		internalSource.setSourceName("ids_internal");
		internalSource.setType("internal");
		internalSource.setStatus("正常");
		// If one source's start throws, loading stops and later sources are not registered. Two
		// rows with the same name leave only the later one in the map.
		for (Object obj : idsCtx.getDbAccessor().list(UserSource.class)) {
			UserSource source = (UserSource) obj;
			source.setUserSourceManager(this);
			source.start();
			sources.put(source.getSourceName(), source);
		}
	}

	public void stop() {
		sources.clear();
	}

	public String getConsoleName() {
		return "UserSourceManager";
	}

	public UserSource getUserSource(String sourceName) {
		return isInternalSource(sourceName) ? internalSource : sources.get(sourceName);
	}

	public IUserSourceAccessor getSourceAccessor(String sourceName) {
		UserSource source = getUserSource(sourceName);
		return source == null ? null : source.getAccessor();
	}

	public boolean isInternalSource(String sourceName) {
		return UserCreator.isInternalSource(sourceName);
	}
}
