package com.calbedor.idm.model.user.operation.manager;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.useroperation.UserOperationImporter;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * 数据导入类
 */
public interface IUserOperationImporterManager {

	/**
	 * 添加数据导入类
	 * 
	 * @param importer
	 * @throws IdMException
	 */
	public void add(UserOperationImporter importer) throws IdMException;

	/**
	 * 根据编号ID获取数据导入类
	 * 
	 * @param id
	 * @return
	 * @throws IdMException
	 */
	public UserOperationImporter get(int id) throws IdMException;

	/**
	 * 根据编号名称获取数据导入类
	 * 
	 * @param name
	 * @return
	 * @throws IdMException
	 */
	public UserOperationImporter get(String name) throws IdMException;
	
	/**
	 * 根据ClassPath类路径获取数据导入类
	 * @param classPath
	 * @return
	 * @throws IdMException
	 */
	public UserOperationImporter getByClassPath(String classPath) throws IdMException;

	/**
	 * 获取所有数据导入类
	 * 
	 * @return
	 * @throws IdMException
	 */
	public List<UserOperationImporter> list() throws IdMException;

	/**
	 * 分页输出数据导入类信息
	 * 
	 * @param searchFilter
	 * @return
	 */
	public PagedList pagedList(SearchFilter searchFilter);

	/**
	 * 更新数据导入类信息
	 * 
	 * @param importer
	 * @throws IdMException
	 */
	public void update(UserOperationImporter importer) throws IdMException;

	/**
	 * 删除数据导入类信息
	 * 
	 * @param id
	 * @throws IdMException
	 */
	public void delete(int id) throws IdMException;
}
