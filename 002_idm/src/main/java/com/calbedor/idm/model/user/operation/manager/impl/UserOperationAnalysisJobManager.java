/*
 * Keeps analysis job definitions in the database through the accessor held since construction,
 * with lookup by id or display name, add, update, delete, a full list and a paged list. list and
 * pagedList replace a null result from the accessor with an empty one, so callers can iterate
 * without a null check. The other methods pass results and IdMException straight through. start
 * and stop only log.
 */
package com.calbedor.idm.model.user.operation.manager.impl;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisJob;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.operation.manager.IAnalysisJobManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UserOperationAnalysisJobManager implements IAnalysisJobManager,
		IContextModule {
	private static final Logger logger = Logger
			.getLogger(UserOperationAnalysisJobManager.class);
	private IDBAccessor dbAccessor;

	public UserOperationAnalysisJobManager(IDSContext idsCtx) {

		this.dbAccessor = idsCtx.getDbAccessor();
	}

	@Override
	public UserOperationAnalysisJob get(int analysisJobId) throws IdMException {
		return dbAccessor.findObj(UserOperationAnalysisJob.class, "id",
				analysisJobId);
	}

	@Override
	public void add(UserOperationAnalysisJob job) throws IdMException {
		dbAccessor.save(job);

	}

	@Override
	public List<UserOperationAnalysisJob> list() throws IdMException {
		List<UserOperationAnalysisJob> list = dbAccessor
				.list(UserOperationAnalysisJob.class);
		// An accessor result of null becomes a new empty ArrayList, so callers always get a list
		// they can loop over.
		if (list == null) {
			return new ArrayList<UserOperationAnalysisJob>();
		}
		return list;
	}

	@Override
	public void start(IDSContext idsCtx) throws IdMException {
		logger.info(new StringBuilder("UserOperationAnalysisJobManager [")
				.append(this).append("]  start .").toString());

	}

	@Override
	public String getConsoleName() {
		return null;
	}

	@Override
	public void stop() {
		logger.info(new StringBuilder("UserOperationAnalysisJobManager [")
				.append(this).append("]  stop .").toString());

	}

	@Override
	public void update(UserOperationAnalysisJob job) throws IdMException {
		dbAccessor.update(job);
	}

	@Override
	public PagedList pagedList(SearchFilter sf) {
		PagedList pagedObjs = dbAccessor.pagedObjs(
				UserOperationAnalysisJob.class, sf);
		
		if (pagedObjs == null) {
			// When the accessor returns null, an empty page is built around a fresh empty list in
			// its place.
			return new PagedList(0, 0, 0, new ArrayList());
		}
		return pagedObjs;
	}

	@Override
	public void delete(int id) throws IdMException {
		// Deletes by the condition id = id through bulkDelete, not by passing an entity instance.
		dbAccessor.bulkDelete(UserOperationAnalysisJob.class, "id", "=", id);

	}

	@Override
	public UserOperationAnalysisJob get(String displayName)
			throws IdMException {
		// Same lookup as get(int), but keyed on the displayName column.
		return dbAccessor.findObj(UserOperationAnalysisJob.class, "displayName",
				displayName);
	}

}
