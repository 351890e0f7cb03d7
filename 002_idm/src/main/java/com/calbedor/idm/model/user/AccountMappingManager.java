/*
 * Thin persistence wrapper for account mappings. Listing, counting, updating and bulk deletion all
 * go straight to the database accessor given at construction, and queries and deletion take the
 * same search filter.
 */
package com.calbedor.idm.model.user;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.bo.AccountMapping;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * 用户与代理应用账号的绑定(AccountMapping)的存取.
 */
public class AccountMappingManager {

	private IDBAccessor dbAccessor;

	public AccountMappingManager(IDBAccessor dbAccessor) {
		this.dbAccessor = dbAccessor;
	}

	public List<AccountMapping> list(SearchFilter sf) throws IdMException {
		return dbAccessor.findObjs(AccountMapping.class, sf);
	}

	public int total(SearchFilter sf) throws IdMException {
		return dbAccessor.getCount(AccountMapping.class, sf);
	}

	public void updateAccountMapping(AccountMapping accountMapping) throws IdMException {
		dbAccessor.update(accountMapping);
	}

	/**
	 * Returns the number the accessor reports for the bulk delete of every mapping that matches
	 * the filter.
	 */
	public int deleteAccountMappingByFilter(SearchFilter sf) throws IdMException {
		return dbAccessor.bulkDelete(AccountMapping.class, sf);
	}
}
