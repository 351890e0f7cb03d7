/*
 * Persists and removes co-app operation records through the IDBAccessor passed to the constructor,
 * which is the only state the class holds. Each data method checks its argument, makes one
 * accessor call (save, delete, findObj, update or findObjs) and then logs at debug level. The
 * id-based methods treat 0 as "no id" and return false or null without touching the database.
 * start and stop only log, so the manager can be used as soon as it is constructed.
 */
package com.calbedor.idm.model.coapp.impl;

import org.apache.log4j.Logger;
import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.bo.CoAppOperation;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.coapp.ICoAppOperationManager;

import java.util.List;

/**
 * 保存协同应用操作信息
 * 
 */
public class CoAppOperationManager implements ICoAppOperationManager,
		IContextModule {

	private static final Logger LOG = Logger.getLogger(CoAppOperationManager.class);
	
	private IDBAccessor dbAccessor ;
	
	/**
	 * The accessor is stored as given; every data method dereferences it, so it must be non-null.
	 */
	public CoAppOperationManager(IDBAccessor dbAccessor) {
		this.dbAccessor = dbAccessor;
	}

	public void stop() {
		LOG.info("CoAppOperationManager is stoped !");
	}

	/** 存入协同应用操作标记（协同应用进行同步操作等等）
	 * (non-Javadoc)
	 * @see com.calbedor.idm.model.coapp.ICoAppOperationManager#add(com.calbedor.idm.data.bo.CoAppOperation)
	 */
	public void add(CoAppOperation coAppOperation) throws IdMException {
		this.dbAccessor.save(coAppOperation);
		// The isDebugEnabled guard keeps the StringBuilder and the record's toString from running
		// when debug logging is off.
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("add coAppOperation:").append(coAppOperation).toString());
		}
	}
	
	/** 批量删除协同应用操作标记
	 * @param operations
	 * @return
	 */
	public boolean remove(List<CoAppOperation> operations) throws IdMException  {
		// A null or empty list returns false before any delete, so false here means nothing was
		// attempted, not that a delete failed.
		if (operations == null || operations.size() == 0){
			LOG.warn("operations is null");
			return false;
		}
		
		this.dbAccessor.delete(operations);	
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("remove operations: ").append(operations).toString());
		}
		return true;
	}

	/** 根据协同应用操作标记id，删除标记
	 * @see com.calbedor.idm.model.coapp.ICoAppOperationManager#remove(int)
	 */
	public boolean remove(int operationId) throws IdMException {
		if(operationId == 0){
			LOG.warn("operationId == 0 ");
			return false;		
		}
		// The record is looked up by its "id" property. A missing record returns false below
		// instead of throwing, while an IdMException from the accessor propagates to the caller.
		CoAppOperation coAppOperation = 
			(CoAppOperation)(this.dbAccessor.findObj(CoAppOperation.class , "id", operationId));
		
		if(coAppOperation != null){
			this.dbAccessor.delete(coAppOperation);
			if (LOG.isDebugEnabled()){
				LOG.debug(new StringBuilder("remove operation :").append(coAppOperation).toString());
			}
			return true;
		}
		return false;
	}

	/** 根据操作id，查找操作标记
	 * @see com.calbedor.idm.model.coapp.ICoAppOperationManager#findById(int)
	 */
	public CoAppOperation findById(int operationId) {
		if (operationId == 0) {
			return null;
		}
		CoAppOperation coAppOperation = null;
		// Unlike remove(int), this method swallows the accessor's IdMException, so a null result
		// can mean id 0, no such record, or a failed lookup.
		try {
			 coAppOperation = (CoAppOperation)this.dbAccessor.findObj(CoAppOperation.class, "id", operationId);
		} catch (IdMException e) { 
			LOG.error(new StringBuilder("get error while find CoAppOperation from DB by operationId[").append(operationId).append("]").toString(),e);
			return null;
		}
		return coAppOperation;
	}

	/** 更新操作标记
	 * @see com.calbedor.idm.model.coapp.ICoAppOperationManager#update(com.calbedor.idm.data.bo.CoAppOperation)
	 */
	public void update(CoAppOperation coAppOperation) throws IdMException {
		if (coAppOperation == null) {
			LOG.warn(new StringBuilder("operation is null:[")
					.append(coAppOperation).append("] ,so can not update CoAppOperation").toString());
			return;
		}
		this.dbAccessor.update(coAppOperation);
		if (LOG.isDebugEnabled()){
			LOG.debug(new StringBuilder("update coAppOperation:").append(coAppOperation).toString());
		}
	}

	/** 根据查询过滤器，分页查询协同应用操作标记
	 * @see com.calbedor.idm.model.coapp.ICoAppOperationManager#list(com.calbedor.idm.data.service.SearchFilter)
	 */
	public List<CoAppOperation> list(SearchFilter sf) throws IdMException {
		// A null filter returns null rather than an empty list, so callers must check for null.
		if (sf == null) {
			LOG.warn(new StringBuilder("SearchFilter is null:[")
					.append(sf).append("] ,so can not list CoAppOperations for coApp, return null").toString());
			return null;
		}
		return this.dbAccessor.findObjs(CoAppOperation.class, sf);
	}

	/**
	 * 删除一条操作标记
	 */
	public void remove(CoAppOperation coAppOperation) throws IdMException {
		// There is no null check here; the argument goes straight to the accessor.
		this.dbAccessor.delete(coAppOperation);
	}

	/**
	 * 启动
	 */
	public void start(IDSContext idsCtx) throws IdMException {
		if (LOG.isDebugEnabled()){
			LOG.debug("CoAppOperationManager is started !");
		}
	}
	
	/**
	 * 控制台名字
	 */
	public String getConsoleName(){
		return "CoAppOperationManager";
	}
}
