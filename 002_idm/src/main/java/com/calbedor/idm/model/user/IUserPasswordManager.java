package com.calbedor.idm.model.user;

import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;

/**
 * Keeps a per-user password history to detect reuse; the reuse window is counted in password
 * resets, not in time.
 */
public interface IUserPasswordManager {

	/**
	 * 描述:以后每重置密码一次次数加1，所以应该在user已经更新后调add
	 * @param user
	 * @param password
	 * @param isAdminOperation 是否是由管理员操作改变的
	 * @throws IdMException
	 */
	public abstract void add(User user, String password,boolean isAdminOperation) throws IdMException;

	/**
	 * 描述:判断该密码是否近期（由系统配置决定）已经出现过
	 * @param user
	 * @param password 明文，未加密
	 * @param times 若为0，则从系统配置中获取
	 * @return
	 * @throws IdMException
	 */
	public abstract boolean hasRepeat(User user, String password,int times) throws IdMException;

}
