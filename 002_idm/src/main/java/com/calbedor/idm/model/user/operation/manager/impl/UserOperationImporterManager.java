/*
 * Keeps importer definitions in the database through the accessor taken from the context at
 * construction. An importer can be found by id, by display name or by its classPath column, and
 * importers can be added, updated, deleted, listed or paged. list and pagedList turn a null
 * accessor result into an empty list or an empty page. The other calls pass accessor results and
 * IdMException straight through. start and stop only log.
 */
package com.calbedor.idm.model.user.operation.manager.impl;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.useroperation.UserOperationImporter;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.operation.manager.IUserOperationImporterManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UserOperationImporterManager implements
		IUserOperationImporterManager, IContextModule {
	private IDBAccessor dbAccessor;
	private final static Logger logger = Logger
			.getLogger(UserOperationImporterManager.class);

	public UserOperationImporterManager(IDSContext idsCtx) {

		this.dbAccessor = idsCtx.getDbAccessor();
	}

	// 添加导入器
	@Override
	public void add(UserOperationImporter importer) throws IdMException {
		dbAccessor.save(importer);
	}

	// 查询导入器
	@Override
	public UserOperationImporter get(int importerId) throws IdMException {
		return dbAccessor.findObj(UserOperationImporter.class, "id", importerId);
	}

	// 导入器列表
	@Override
	public List<UserOperationImporter> list() throws IdMException {

		// A null from the accessor is replaced with a new empty ArrayList, so callers never
		// receive null here.
		List<UserOperationImporter> list = dbAccessor
				.list(UserOperationImporter.class);
		if (list == null) {
			return new ArrayList<UserOperationImporter>();
		}
		return list;

	}

	@Override
	public void start(IDSContext idsCtx) throws IdMException {
		logger.info(new StringBuilder("UserOperationImporterManager [")
				.append(this).append("]  start .").toString());

	}

	@Override
	public String getConsoleName() {
		return null;
	}

	@Override
	public void stop() {
		logger.info(new StringBuilder("UserOperationImporterManager [")
				.append(this).append("]  stop .").toString());

	}

	@Override
	public void update(UserOperationImporter importer) throws IdMException {
		dbAccessor.update(importer);

	}

	@Override
	public void delete(int importerId) throws IdMException {
		// Removes by the condition id = importerId through bulkDelete; no fetch of the importer
		// precedes it.
		dbAccessor.bulkDelete(UserOperationImporter.class, "id", "=", importerId);
	}

	@Override
	public PagedList pagedList(SearchFilter sf) {
		PagedList pagedObjs = dbAccessor.pagedObjs(UserOperationImporter.class,
				sf);
		if (pagedObjs == null) {
			// A null page becomes an empty PagedList around a fresh empty list.
			return new PagedList(0, 0, 0, new ArrayList());
		}
		return pagedObjs;
	}

	@Override
	public UserOperationImporter get(String displayName) throws IdMException {
		return dbAccessor.findObj(UserOperationImporter.class, "displayName",
				displayName);
	}

	@Override
	public UserOperationImporter getByClassPath(String classPath)
			throws IdMException {
		// Looks up by the classPath column, so each stored class path is expected to name at most
		// one importer for this single-result call to be meaningful.
		return dbAccessor.findObj(UserOperationImporter.class,"classPath",classPath);
	}

}
