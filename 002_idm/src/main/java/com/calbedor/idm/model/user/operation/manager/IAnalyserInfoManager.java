package com.calbedor.idm.model.user.operation.manager;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalyser;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * 解析器信息
 *
 */
public interface IAnalyserInfoManager {
	
	/**
	 * 添加解析器
	 * @param obj
	 * @throws IdMException
	 */
	public void add(UserOperationAnalyser obj) throws IdMException;

	/**
	 * 根据编号获取解析器
	 * @param id
	 * @return
	 * @throws IdMException
	 */
	public UserOperationAnalyser get(int id) throws IdMException;
	
	/**
	 * 根据名称获取解析器
	 * @param name
	 * @return
	 * @throws IdMException
	 */
	public UserOperationAnalyser get(String name)throws IdMException;
	
	/**
	 * 获取所有解析器
	 * @return
	 * @throws IdMException
	 */
	public List<UserOperationAnalyser> list() throws IdMException;
	
	/**
	 * 分页输出解析器
	 * @param searchFilter
	 * @return
	 */
	public PagedList pagedList(SearchFilter searchFilter);

	/**
	 * 更新解析器
	 * @param obj
	 * @throws IdMException
	 */
	public void update(UserOperationAnalyser obj) throws IdMException;
	
	/**
	 * 删除解析器
	 * @param id
	 * @throws IdMException
	 */
	public void delete(int id) throws IdMException;
}
