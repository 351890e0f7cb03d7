package com.calbedor.idm.model.user.operation.manager;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.UserOperation;
import com.calbedor.idm.data.service.HQL;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

/**
 * 用户操作类型管理(后台)
 */
public interface IUserOperationManager {

	/**
	 * 根据编号ID查找操作类型
	 *
	 * @param id
	 * @return
	 */
	public UserOperation find(String id);

	/**
	 * 添加操作类型
	 *
	 * @param obj
	 */
	public void add(UserOperation obj);


	/**
	 * 移除操作类型
	 * 
	 * @param id
	 */
	public void remove(String id);

	/**
	 * 更新操作类型
	 * 
	 * @param obj
	 */
	public void update(UserOperation obj);

	/**
	 * 分页输出操作类型信息
	 * 
	 * @param searchFilter
	 * @return
	 */
	public PagedList pagedList(SearchFilter searchFilter);

	/**
	 * 统计用户操作表的记录数量
	 * 
	 * @param hql
	 * @return
	 * @throws IdMException
	 */
	public int total(HQL hql) throws IdMException;
}
