/*
 * Storage contract for users: lookup by full name, by name plus source, by id or by caStr;
 * filtered and paged queries; existence checks and counts; and add, update, update-with-notify and
 * remove.
 */
package com.calbedor.idm.model.user;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * 用户的存取.
 */
public interface IUserManager {

	/** userName为带用户源前缀的完整用户名 */
	User findByName(String userName) throws IdMException;

	User findByName(String userName, String sourceName) throws IdMException;

	User findById(int userId) throws IdMException;

	User findByCAStr(String caStr) throws IdMException;

	List findByFilter(SearchFilter sf) throws IdMException;

	PagedList pagedUsers(SearchFilter sf) throws IdMException;

	/** 用户名转为小写后等于lowerCaseUserName的用户 */
	List findUserByConvertUserName(String lowerCaseUserName) throws IdMException;

	/** 返回 user_name_exist 或 user_name_not_exist */
	String isUserExist(String userName, String sourceName, boolean caseSensitive) throws IdMException;

	/** 失败时为-1 */
	int total();

	/** 组织中符合searchExpression(HQL条件, 可为空)的用户数, 失败时为-1 */
	int totalByGroup(String groupName, String searchExpression);

	/**
	 * groupName is the organisation the new user is placed in.
	 */
	void addUser(User user, String groupName) throws IdMException;

	void updateUser(User user) throws IdMException;

	/** 更新用户, 并把变更同步给协作应用 */
	void updateAndNotifyCoApp(User user) throws IdMException;

	void removeUserByName(String userName) throws IdMException;
}
