package com.calbedor.idm.model.payment;

import com.calbedor.idm.data.access.PagedList;
import com.calbedor.idm.data.bo.UserAccount;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

/**
 * Storage access for user payment accounts.
 */
public interface IAccountManager {
	/**
	 * 新建或更新用户账户信息
	 * @param userAccount
	 * @throws IdMException
	 */
	public void addOrUpdate(UserAccount userAccount) throws IdMException;
	/**
	 * 删除用户账户信息
	 * @param userAccount
	 * @throws IdMException
	 */
	public void delete(UserAccount userAccount)throws IdMException;
	/**
	 * 分页查询用户账户信息
	 * @param filter
	 * @return
	 * @throws IdMException
	 */
	public PagedList pagedListAccount(SearchFilter filter)throws IdMException;
}
