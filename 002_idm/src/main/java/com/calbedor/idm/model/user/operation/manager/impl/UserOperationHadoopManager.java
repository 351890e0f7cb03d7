/*
 * Keeps the database records that hold Hadoop connection details, using the accessor taken from
 * the context at construction. Records can be added, updated, deleted by id, looked up by id or
 * name, listed or paged. Every method hands its call straight to the accessor, so nulls and
 * IdMException reach the caller unchanged. start and stop only write log lines.
 */
package com.calbedor.idm.model.user.operation.manager.impl;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.useroperation.UserOperationHadoopInfo;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.operation.manager.IHadoopInfoManager;

import java.util.List;

import org.apache.log4j.Logger;

public class UserOperationHadoopManager implements IHadoopInfoManager,
		IContextModule {
	private IDBAccessor dbAccessor;
	private final static Logger logger = Logger
			.getLogger(UserOperationHadoopManager.class);

	public UserOperationHadoopManager(IDSContext idsCtx) {
		this.dbAccessor = idsCtx.getDbAccessor();
	}

	@Override
	public void add(UserOperationHadoopInfo userOperationHadoopInfo)
			throws IdMException {
		dbAccessor.save(userOperationHadoopInfo);

	}

	// 显示所有hadoop信息
	@Override
	public List<UserOperationHadoopInfo> list() throws IdMException {
		return dbAccessor.list(UserOperationHadoopInfo.class);
	}

	@Override
	public UserOperationHadoopInfo get(int id) throws IdMException {
		// Matches the id column; the String overload below matches the name column instead.
		return dbAccessor.findObj(UserOperationHadoopInfo.class, "id", id);
	}

	@Override
	public UserOperationHadoopInfo get(String hadoopName) throws IdMException {
		return dbAccessor.findObj(UserOperationHadoopInfo.class, "name",
				hadoopName);
	}

	@Override
	public void start(IDSContext idsCtx) throws IdMException {
		logger.info(new StringBuilder("UserOperationHadoopManager [")
				.append(this).append("]  start .").toString());
		
	}

	@Override
	public String getConsoleName() {
		return null;
	}

	@Override
	public void stop() {
		logger.info(new StringBuilder("UserOperationHadoopManager [")
				.append(this).append("]  stop .").toString());
		
	}

	@Override
	public void update(UserOperationHadoopInfo hadoopInfo) throws IdMException {
		dbAccessor.update(hadoopInfo);
		
	}

	@Override
	public void delete(int id) throws IdMException {
		// Deletion is by the condition id = id through bulkDelete, so the caller passes only the
		// key, not the record.
		dbAccessor.bulkDelete(UserOperationHadoopInfo.class, "id", "=", id);
		
	}

	@Override
	public PagedList pagedList(SearchFilter sf) {
		// Unlike the importer and data source managers, a null page from the accessor is returned
		// as is.
		return dbAccessor.pagedObjs(UserOperationHadoopInfo.class, sf);
	}

}
