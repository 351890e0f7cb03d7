/*
 * Keeps analysis results in the database through the accessor taken from the context at
 * construction. Results can be fetched by numeric id or by their name column, and they can be
 * added, updated, listed or paged. No delete method is offered here. Each call goes straight to
 * the accessor, so null results and IdMException reach the caller as they are. start and stop only
 * log.
 */
package com.calbedor.idm.model.user.operation.manager.impl;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisResult;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.operation.manager.IAnalysisResultManager;

import java.util.List;

import org.apache.log4j.Logger;

public class UserOperationAnalysisResultManager implements
		IAnalysisResultManager, IContextModule {
	private IDBAccessor dbAccessor;
	private final static Logger logger = Logger
			.getLogger(UserOperationAnalysisResultManager.class);

	public UserOperationAnalysisResultManager(IDSContext idsCtx) {
		this.dbAccessor = idsCtx.getDbAccessor();
	}

	@Override
	public UserOperationAnalysisResult get(int analysisResultId)
			throws IdMException {
		return dbAccessor.findObj(UserOperationAnalysisResult.class, "id",
				analysisResultId);
	}

	@Override
	public UserOperationAnalysisResult get(String hadoopResultName)
			throws IdMException {
		// Matches on the name column, not on displayName as the other managers' string lookups do.
		return dbAccessor.findObj(UserOperationAnalysisResult.class, "name",
				hadoopResultName);
	}

	@Override
	public void add(UserOperationAnalysisResult result) throws IdMException {
		dbAccessor.save(result);

	}

	@Override
	public List<UserOperationAnalysisResult> list() throws IdMException {
		// No null fallback, unlike the job manager, so the caller gets whatever the accessor
		// returns.
		return dbAccessor.list(UserOperationAnalysisResult.class);

	}

	@Override
	public void start(IDSContext idsCtx) throws IdMException {
		logger.info(new StringBuilder("UserOperationAnalysisResultManager [")
				.append(this).append("]  start .").toString());

	}

	@Override
	public String getConsoleName() {
		return null;
	}

	@Override
	public void stop() {
		logger.info(new StringBuilder("UserOperationAnalysisResulManager [")
				.append(this).append("]  stop  .").toString());
	}

	@Override
	public PagedList pagedResults(SearchFilter sf) throws IdMException {

		// The filter goes to the accessor unchanged; no default ordering is added here.
		return dbAccessor
				.pagedObjs(UserOperationAnalysisResult.class, sf);
	}

	@Override
	public void update(UserOperationAnalysisResult result) throws IdMException {
		dbAccessor.update(result);
	}
}
