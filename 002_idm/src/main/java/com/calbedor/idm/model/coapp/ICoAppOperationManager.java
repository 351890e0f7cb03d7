package com.calbedor.idm.model.coapp;

import com.calbedor.idm.data.bo.CoAppOperation;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * Stores, finds, updates and deletes co-application operation markers. The id-based and batch
 * removals report through their boolean result whether a delete took place.
 */
public interface ICoAppOperationManager {
	
	/**
	 * 存入协同应用操作标记（协同应用进行同步操作等）
	 * @param coAppOperation
	 * @throws IdMException
	 */
	public void add(CoAppOperation coAppOperation) throws IdMException; 
	
	/**
	 * 批量删除协同应用操作标记
	 * @param coAppOperations
	 * @return
	 */
	public boolean remove(List<CoAppOperation> coAppOperations) throws IdMException;

	/**
	 * 根据协同应用操作标记id，删除标记
	 * 
	 * @param operationId
	 * @return boolean
	 * @throws IdMException 
	 */
	public boolean remove(int operationId) throws IdMException;

	/**
	 * 根据协同应用操作标记id，查找标记实体
	 * 
	 * @param operationId
	 * @return CoAppOperation
	 */
	public CoAppOperation findById(int operationId);

	/**
	 * 更新协同应用操作标记
	 * @param coAppOperation
	 */
	public void update(CoAppOperation coAppOperation) throws IdMException; 
	
	/**
	 * 根据查询过滤器，分页查询协同应用操作标记
	 * 
	 * @param sf
	 */
	public List<CoAppOperation> list(SearchFilter sf) throws IdMException;
	
	/**
	 * Deletes one marker given as an entity, and gives no result, unlike the other two remove
	 * methods.
	 */
	public void remove(CoAppOperation coAppOperation) throws IdMException;
	
}
