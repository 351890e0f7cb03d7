/*
 * Stores and lists user accounts through the database accessor passed to the constructor.
 * addOrUpdate saves or updates by id, delete removes, and pagedListAccount pages UserAccount
 * records by a search filter. A null account is ignored without error. As a context module it only
 * logs on start and stop, and it reports its simple class name as its console name.
 */
package com.calbedor.idm.model.payment.impl;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.UserAccount;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.payment.IAccountManager;

import org.apache.log4j.Logger;

public class AccountManager implements IAccountManager, IContextModule {
	private static final Logger logger = Logger.getLogger(AccountManager.class);
	/**
	 * Set once in the constructor; every persistence call in this class goes through it.
	 */
	private IDBAccessor dbAccessor;

	public AccountManager(IDBAccessor dbAccessor) {
		this.dbAccessor = dbAccessor;
	}

	@Override
	public void addOrUpdate(UserAccount userAccount) throws IdMException {
		if (userAccount == null)
			return;
		// An id of zero or below marks a record not yet stored: id 0 is saved as new, while id 42
		// is updated.
		if(userAccount.getId() <= 0){ //add
			this.dbAccessor.save(userAccount);
			
		}else{ //update
			this.dbAccessor.update(userAccount);
		}
		
	}

	@Override
	public void delete(UserAccount userAccount) throws IdMException {
		if (userAccount == null)
			return;
		this.dbAccessor.delete(userAccount);
	}

	@Override
	public PagedList pagedListAccount(SearchFilter searchFilter) throws IdMException {
		return this.dbAccessor.pagedObjs(UserAccount.class, searchFilter);

	}

	@Override
	public String getConsoleName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void start(IDSContext idsCtx) throws IdMException {
		logger.info("AccountManager is started.");
	}

	@Override
	public void stop() {
		logger.info("AccountManager is stopped.");
	}

}
