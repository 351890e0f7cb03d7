package com.calbedor.idm.model.permission.manager;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserCoAppAssignment;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * Manages which users may use which CoApp, one UserCoAppAssignment row per user and app. Removal
 * methods are no-ops on null input, and assign skips pairs that already have a row.
 */
public interface IUserCoAppAssignmentManager {
	/**
	 * 批量分配权限
	 * 如果已经存在相关联的记录，则不重复分配权限
	 * 
	 * @param user
	 * @param coApps
	 * @throws IdMException
	 */
	public void assign(User user, List<CoApp> coApps)throws IdMException;
	
	/**
	 * 给应用的创建者分配应用的权限
	 * @param coApp
	 * @throws IdMException
	 */
	public void assignForCreator(CoApp coApp)throws IdMException;
	
	/**
	 * 取消用户对于应用的权限
	 * @param user
	 * @param coApp
	 * @throws IdMException
	 */
	public void remove(User user, CoApp coApp)throws IdMException;
	
	/**
	 * 用户是否已经有coApp的权限
	 * @param user
	 * @param coApp
	 * @throws IdMException
	 */
	public boolean hasAssigned(User user, CoApp coApp)throws IdMException;
	/**
	 * 当前用户是否有权限
	 * @param sourceName 用户来源
	 * @param userName 用户名
	 * @param coApp 应用名称
	 * @return
	 * @throws IdMException
	 */
	public boolean hasAssigned(String sourceName,String userName, String coApp)throws IdMException;
	/**
	 * 取得分页对象。
	 * @param sf
	 * @return
	 * @throws IdMException
	 */
	public PagedList pagedList(SearchFilter sf)throws IdMException;
	/**
	 * 列出用户的所有分配，不分页
	 * @param user
	 * @return
	 * @throws IdMException
	 */
	public List<UserCoAppAssignment> listAllAssignments(User user)throws IdMException;
	
	/**
	 * 移除针对coApp的分配
	 * 
	 * @param coApp
	 * @throws IdMException
	 */
	public void remove(CoApp coApp)throws IdMException;
	
	/**
	 * 移除针对user的分配
	 * @param user
	 * @throws IdMException
	 */
	public void remove(User user)throws IdMException;
	
	/**
	 * 更新坐席授权数据
	 * @param uca
	 * @throws IdMException
	 */
	public void update(UserCoAppAssignment uca)throws IdMException;
}
