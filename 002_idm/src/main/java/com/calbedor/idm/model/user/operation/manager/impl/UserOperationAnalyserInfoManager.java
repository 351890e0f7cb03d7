/*
 * Keeps analyser definitions in the database through the accessor taken from the context when the
 * object is built. It fetches them by numeric id or by display name, and it lists, pages, adds,
 * updates and deletes them. Each data method is a single call to the accessor, so that call's
 * exceptions and results, nulls included, reach the caller unchanged. start and stop only write a
 * log line.
 */
package com.calbedor.idm.model.user.operation.manager.impl;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalyser;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.operation.manager.IAnalyserInfoManager;

import java.util.List;

import org.apache.log4j.Logger;

public class UserOperationAnalyserInfoManager implements IAnalyserInfoManager,
		IContextModule {
	/**Logger*/
	private static final Logger logger = Logger
			.getLogger(UserOperationAnalyserInfoManager.class);
	/**数据库访问接口*/
	private IDBAccessor dbAccessor;
	@Override
	public void start(IDSContext idsCtx) throws IdMException {
		logger.info(new StringBuilder("UserOperationAnalyserInfoManager [")
				.append(this).append("]  start.").toString());

	}
	public UserOperationAnalyserInfoManager(IDSContext idsCtx) {
		this.dbAccessor = idsCtx.getDbAccessor();
	}
	
	@Override
	public UserOperationAnalyser get(int analyserId) throws IdMException {
		// Matches on the id column; the get(String) overload below differs only in asking the
		// accessor to match displayName instead.
		return dbAccessor.findObj(UserOperationAnalyser.class, "id", analyserId);
	}
	@Override
	public void add(UserOperationAnalyser analyser) throws IdMException {
		dbAccessor.save(analyser);
	}
	@Override
	public List<UserOperationAnalyser> list() throws IdMException {
		return dbAccessor.list(UserOperationAnalyser.class);
	}
	@Override
	public String getConsoleName() {
		// Returns null, whereas the user-operation and record managers return their class's simple
		// name.
		return null;
	}
	@Override
	public void stop() {
		logger.info(new StringBuilder("UserOperationAnalyserInfoManager [")
		.append(this).append("]  stop.").toString());
		
	}
	@Override
	public void update(UserOperationAnalyser analyser) throws IdMException {
		dbAccessor.update(analyser);
		
	}
	@Override
	public PagedList pagedList(SearchFilter sf) {
		return dbAccessor.pagedObjs(UserOperationAnalyser.class, sf);
	}
	@Override
	public void delete(int analyserId) throws IdMException {
		// bulkDelete takes a field, an operator and a value, so removal works on the condition id
		// = analyserId and no object needs to be fetched first.
		dbAccessor.bulkDelete(UserOperationAnalyser.class, "id", "=", analyserId);
	}
	@Override
	public UserOperationAnalyser get(String displayName) throws IdMException {
		return dbAccessor.findObj(UserOperationAnalyser.class, "displayName", displayName);
	}

}
