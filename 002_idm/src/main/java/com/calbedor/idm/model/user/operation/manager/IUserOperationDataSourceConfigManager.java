package com.calbedor.idm.model.user.operation.manager;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.useroperation.UserOperationDataSourceConfig;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * 数据源配置
 */
public interface IUserOperationDataSourceConfigManager {

	/**
	 * 添加数据源配置
	 * 
	 * @param config
	 * @throws IdMException
	 */
	public void add(UserOperationDataSourceConfig config) throws IdMException;

	/**
	 * 根据编号ID获取数据源配置
	 * 
	 * @param id
	 * @return
	 * @throws IdMException
	 */
	public UserOperationDataSourceConfig get(int id) throws IdMException;

	/**
	 * 根据编号名称获取数据源配置
	 * 
	 * @param name
	 * @return
	 * @throws IdMException
	 */
	public UserOperationDataSourceConfig get(String name) throws IdMException;

	/**
	 * 获取所有数据源配置
	 * 
	 * @return
	 * @throws IdMException
	 */
	public List<UserOperationDataSourceConfig> list() throws IdMException;

	/**
	 * 分页输出数据源配置信息
	 * 
	 * @param searchFilter
	 * @return
	 */
	public PagedList pagedList(SearchFilter searchFilter);

	/**
	 * 更新数据源配置信息
	 * 
	 * @param config
	 * @throws IdMException
	 */
	public void update(UserOperationDataSourceConfig config) throws IdMException;

	/**
	 * 删除数据源配置信息
	 * 
	 * @param id
	 * @throws IdMException
	 */
	public void delete(int id) throws IdMException;
}
