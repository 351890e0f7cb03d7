/*
 * Starts a password reset for a named user. It looks the user up through IUserService, asks it to
 * issue a reset code for the email attribute, and logs the client address.
 */
package com.calbedor.idm.model.service.user.impl;

import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.service.user.IResetPwdService;

import org.apache.log4j.Logger;

/**
 * 找回密码: 以邮箱为确认方式, 委托IUserService申请重置密码.
 */
public class ResetPwdService implements IResetPwdService {

	private static final Logger LOG = Logger.getLogger(ResetPwdService.class);

	private final IDSContext idsCtx;

	public ResetPwdService(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public void apply(String userName, String clientIp) throws IdMException {
		User user = idsCtx.getServiceContext().getUserService().findByName(userName, null);
		if (user == null) {
			// An unknown user raises code -14 before any reset code is created.
			throw new IdMException(-14, "用户[" + userName + "]不存在!");
		}
		idsCtx.getServiceContext().getUserService().applyResetPassword(user, "email", null);
		LOG.info("user [" + userName + "] applied to reset password from [" + clientIp + "]");
	}
}
