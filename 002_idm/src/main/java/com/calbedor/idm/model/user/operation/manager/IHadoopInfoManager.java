package com.calbedor.idm.model.user.operation.manager;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.useroperation.UserOperationHadoopInfo;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * Hadoop设置信息
 */
public interface IHadoopInfoManager {

	/**
	 * 添加Hadoop设置信息
	 * 
	 * @param info
	 * @throws IdMException
	 */
	public void add(UserOperationHadoopInfo info) throws IdMException;

	/**
	 * 根据编号ID获取Hadoop设置信息
	 * 
	 * @param id
	 * @return
	 * @throws IdMException
	 */
	public UserOperationHadoopInfo get(int id) throws IdMException;

	/**
	 * 根据编号名称获取Hadoop设置信息
	 * 
	 * @param name
	 * @return
	 * @throws IdMException
	 */
	public UserOperationHadoopInfo get(String name) throws IdMException;

	/**
	 * 获取所有Hadoop设置信息
	 * 
	 * @return
	 * @throws IdMException
	 */
	public List<UserOperationHadoopInfo> list() throws IdMException;

	/**
	 * 分页输出Hadoop设置信息
	 * 
	 * @param searchFilter
	 * @return
	 */
	public PagedList pagedList(SearchFilter searchFilter);

	/**
	 * 更新Hadoop设置信息
	 * 
	 * @param info
	 * @throws IdMException
	 */
	public void update(UserOperationHadoopInfo info) throws IdMException;

	/**
	 * 删除Hadoop设置信息
	 * 
	 * @param id
	 * @throws IdMException
	 */
	public void delete(int id) throws IdMException;
}
