/*
 * Manages the catalogue of user operations, keyed by operation code, through the accessor taken
 * from the context at construction. find, add, remove and update catch IdMException themselves and
 * only log it, so their callers never see that exception. find signals a failed lookup by
 * returning null. pagedList and total pass straight to the accessor. Unlike most sibling managers,
 * getConsoleName returns the class's simple name.
 */
package com.calbedor.idm.model.user.operation.manager.impl;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.UserOperation;
import com.calbedor.idm.data.service.HQL;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.operation.manager.IUserOperationManager;

import org.apache.log4j.Logger;

public class UserOperationManager implements IUserOperationManager,
		IContextModule {
	private static final Logger logger = Logger
			.getLogger(UserOperationManager.class);
	private IDBAccessor dbAccessor;
	public UserOperationManager(IDSContext idsCtx) {
		this.dbAccessor = idsCtx.getDbAccessor();
	}

	@Override
	public UserOperation find(String operationCode) {
		try {
			// Looks up by the operationCode column rather than by id, so the code acts as the key
			// callers use.
			UserOperation obj=dbAccessor.findObj(UserOperation.class, "operationCode", operationCode);
			return obj;
 		} catch (IdMException e) {
			logger.error(new StringBuilder("failed to find useroperation by operationCode [")
					.append(operationCode)
					.append("] .").toString(),e);
		}
		return null;
	}

	@Override
	public void add(UserOperation operation) {
		try {
			// An IdMException during saving is logged and swallowed, so the caller cannot tell a
			// failed add from a successful one.
			dbAccessor.save(operation);
		} catch (IdMException e) {
			logger.error(new StringBuilder("failed to sava new operation [")
					.append(operation)
					.append("] .").toString(),e);
		}
	}

	@Override
	public void remove(String operationCode) {
		try {
			// Deletes every row whose operationCode equals the argument; a failure is only logged.
			dbAccessor.bulkDelete(UserOperation.class, "operationCode", "=", operationCode);
		} catch (IdMException e) {
			logger.error(new StringBuilder("failed to remove operation by operationCode [")
			.append(operationCode)
			.append("] .").toString(),e);
		}

	}

	@Override
	public void update(UserOperation operation) {
		try {
			dbAccessor.update(operation);
		} catch (IdMException e) {
			logger.error(new StringBuilder("failed to update operation [")
					.append(operation)
					.append("].").toString(),e);
		}

	}

	@Override
	public PagedList pagedList(SearchFilter sf) {
		// No null fallback and no default ordering; the filter reaches the accessor as given.
		return dbAccessor.pagedObjs(UserOperation.class, sf);
	}
	@Override
	public void start(IDSContext idsCtx) throws IdMException {
		logger.info(new StringBuilder("UserOperationManager [")
		.append(this).append("]  start .").toString());
	}
	@Override
	public String getConsoleName() {
		// Yields "UserOperationManager" for this class, or the simple name of a subclass.
		return getClass().getSimpleName();
	}
	@Override
	public void stop() {
		logger.info(new StringBuilder("UserOperationManager [")
		.append(this).append("]  stop .").toString());
	}

	@Override
	public int total(HQL hql) throws IdMException {
		int total = dbAccessor.totalByHQL(hql);
		// The guard skips building the message string when debug logging is off; the count is
		// returned either way.
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("get total[").append(total).append("] by hql[").
					append(hql).append("]").toString());
		}
		return total;
	}
}
