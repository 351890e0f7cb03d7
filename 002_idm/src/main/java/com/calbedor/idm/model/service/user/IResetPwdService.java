package com.calbedor.idm.model.service.user;

import com.calbedor.idm.exception.IdMException;

/**
 * 找回密码: 申请重置密码.
 */
public interface IResetPwdService {

	/** 为用户申请重置密码, 确认码通过邮件发给用户 */
	void apply(String userName, String clientIp) throws IdMException;
}
