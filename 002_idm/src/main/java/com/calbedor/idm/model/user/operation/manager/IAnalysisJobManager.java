package com.calbedor.idm.model.user.operation.manager;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisJob;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * 分析任务
 *
 */
public interface IAnalysisJobManager {
	
	/**
	 * 添加分析任务
	 * 
	 * @param obj
	 * @throws IdMException
	 */
	public void add(UserOperationAnalysisJob obj) throws IdMException;

	/**
	 * 根据编号ID获取分析任务
	 * @param id
	 * @return
	 * @throws IdMException
	 */
	public UserOperationAnalysisJob get(int id) throws IdMException;
	
	/**
	 * 根据编号名称获取分析任务
	 * @param name
	 * @return
	 * @throws IdMException
	 */
	public UserOperationAnalysisJob get(String name)throws IdMException;
	
	/**
	 * 获取所有分析任务
	 * @return
	 * @throws IdMException
	 */
	public List<UserOperationAnalysisJob> list() throws IdMException;
	
	/**
	 * 分页输出分析任务
	 * @param searchFilter
	 * @return
	 */
	public PagedList pagedList(SearchFilter searchFilter);

	/**
	 * 更新分析任务
	 * @param obj
	 * @throws IdMException
	 */
	public void update(UserOperationAnalysisJob obj) throws IdMException;
	
	/**
	 * 移除分析任务
	 * @param id
	 * @throws IdMException
	 */
	public void delete(int id) throws IdMException;
}
