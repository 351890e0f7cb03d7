package com.calbedor.idm.model.service.user;

import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;

/**
 * 用户自助注册.
 */
public interface IRegisterService {

	/**
	 * 注册用户到组织groupName(为空时为根组织). 返回1009表示注册成功, 1006表示需等待管理员审核(sys.reg.audit为12时).
	 */
	int register(User user, String groupName) throws IdMException;
}
