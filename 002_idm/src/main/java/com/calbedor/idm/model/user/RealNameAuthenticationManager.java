/*
 * Database implementation of the real-name record store. Each call goes directly through the
 * injected accessor, with no caching or checks of its own.
 */
package com.calbedor.idm.model.user;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.bo.UserRealNameInfo;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * 用户实名信息的存取(数据库).
 */
public class RealNameAuthenticationManager implements IRealNameAuthenticationManager {

	private final IDBAccessor dbAccessor;

	public RealNameAuthenticationManager(IDBAccessor dbAccessor) {
		this.dbAccessor = dbAccessor;
	}

	public void add(UserRealNameInfo info) throws IdMException {
		dbAccessor.save(info);
	}

	public void update(UserRealNameInfo info) throws IdMException {
		dbAccessor.update(info);
	}

	public UserRealNameInfo find(String userName) throws IdMException {
		// Lookup matches on the userName property. What happens when no record or several records
		// match is up to the accessor.
		return dbAccessor.findObj(UserRealNameInfo.class, "userName", userName);
	}

	public List<UserRealNameInfo> total(SearchFilter sf) throws IdMException {
		return dbAccessor.findObjs(UserRealNameInfo.class, sf);
	}
}
