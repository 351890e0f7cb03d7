package com.calbedor.idm.model.user.operation.manager;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisResult;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * 分析结果
 *
 */
public interface IAnalysisResultManager {
	
	/**
	 * 添加分析结果
	 * 
	 * @param obj
	 * @throws IdMException
	 */
	public void add(UserOperationAnalysisResult obj) throws IdMException;

	/**
	 * 根据编号ID获取分析结果
	 * @param id
	 * @return
	 * @throws IdMException
	 */
	public UserOperationAnalysisResult get(int id) throws IdMException;
	
	/**
	 * 根据编号名称获取分析结果
	 * @param name
	 * @return
	 * @throws IdMException
	 */
	public UserOperationAnalysisResult get(String name)throws IdMException;
	
	/**
	 * 获取所有分析结果
	 * @return
	 * @throws IdMException
	 */
	public List<UserOperationAnalysisResult> list() throws IdMException;
	

	/**
	 * 更新分析结果
	 * @param obj
	 * @throws IdMException
	 */
	public void update(UserOperationAnalysisResult obj) throws IdMException;
	
	/**
	 * 分页(过滤)查询用户分析任务结果
	 * 
	 * @param filter
	 * @return
	 * @throws IdMException
	 */
	public PagedList pagedResults(SearchFilter filter) throws IdMException;
	
}
