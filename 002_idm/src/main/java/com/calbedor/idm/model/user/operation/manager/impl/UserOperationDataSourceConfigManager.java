/*
 * Keeps data source configurations in the database through the accessor taken from the context at
 * construction. It offers lookup by id or display name, add, update and delete, plus a full list
 * and a paged list. Only list and pagedList replace a null accessor result, giving an empty
 * collection or an empty page. The other calls pass results and IdMException straight through.
 * start and stop only write log lines.
 */
package com.calbedor.idm.model.user.operation.manager.impl;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.useroperation.UserOperationDataSourceConfig;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.operation.manager.IUserOperationDataSourceConfigManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UserOperationDataSourceConfigManager implements
		IUserOperationDataSourceConfigManager, IContextModule {

	private IDBAccessor dbAccessor;
	private final static Logger logger = Logger
			.getLogger(UserOperationDataSourceConfigManager.class);

	/**
	 * The accessor is read from the context once, so the context must already hold it when this
	 * manager is created.
	 */
	public UserOperationDataSourceConfigManager(IDSContext idsCtx) {
		this.dbAccessor = idsCtx.getDbAccessor();

	}

	@Override
	public void add(UserOperationDataSourceConfig dataSource)
			throws IdMException {
		dbAccessor.save(dataSource);

	}

	@Override
	public UserOperationDataSourceConfig get(int dataSourceId)
			throws IdMException {
		return dbAccessor.findObj(UserOperationDataSourceConfig.class, "id",
				dataSourceId);
	}

	@Override
	public List<UserOperationDataSourceConfig> list() throws IdMException {
		List<UserOperationDataSourceConfig> list = dbAccessor
				.list(UserOperationDataSourceConfig.class);
		// A null from the accessor becomes an empty ArrayList, so callers may iterate the result
		// directly.
		if (list == null) {
			return new ArrayList<UserOperationDataSourceConfig>();
		}
		return list;
	}

	@Override
	public void start(IDSContext idsCtx) throws IdMException {
		logger.info(new StringBuilder("UserOperationDataSourceManager [")
				.append(this).append("]  start .").toString());
	}

	@Override
	public String getConsoleName() {
		return null;
	}

	@Override
	public void stop() {
		logger.info(new StringBuilder("UserOperationDataSourceManager [")
				.append(this).append("]  stop .").toString());

	}

	@Override
	public void update(UserOperationDataSourceConfig dataSource)
			throws IdMException {
		dbAccessor.update(dataSource);

	}

	@Override
	public void delete(int id) throws IdMException {
		// Removes rows through bulkDelete with the condition id = id; no matching row means
		// nothing is removed, and no lookup runs beforehand.
		dbAccessor.bulkDelete(UserOperationDataSourceConfig.class, "id", "=", id);

	}

	@Override
	public PagedList pagedList(SearchFilter sf) {
		PagedList pagedObjs = dbAccessor.pagedObjs(
				UserOperationDataSourceConfig.class, sf);

		// A null page from the accessor becomes an empty PagedList wrapped around a new empty
		// list.
		if (pagedObjs == null) {
			return new PagedList(0, 0, 0, new ArrayList());
		}
		return pagedObjs;
	}

	@Override
	public UserOperationDataSourceConfig get(String displayName)
			throws IdMException {
		// Same lookup as get(int), but the accessor matches the displayName column.
		return dbAccessor.findObj(UserOperationDataSourceConfig.class,
				"displayName", displayName);
	}

}
