/*
 * Handles the pwdReset API call, where a user changes their own password by proving the old one.
 * process reads the lookup attribute and the old, new and confirmation passwords from the request.
 * It then finds one user by that attribute and runs validateUserInfo, and only after both succeed
 * asks the user service to reset the password. Each failure ends the call with an IdMException
 * carrying a code: -14 for no user, -6 for a failed check and 407 for a refused reset. Success
 * sets code 0 and a message naming the attribute value.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ResetPwdByUserProcessor implements IAPIProcessor {
	/**
	 * Context that gives access to the user service, UI service, validators and messages; it is
	 * set once by the constructor.
	 */
	private IDSContext idsCtx;

	private static final Logger LOG = Logger
			.getLogger(ResetPwdByUserProcessor.class);

	public ResetPwdByUserProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		String attrName = apiRequest.getParameter("attrName", "");
		String attrValue = apiRequest.getParameter("attrValue", "");
		// With no attrName the lookup falls back to the userName parameter, and any attrValue sent
		// is dropped; e.g. userName=alice with no attrName looks up userName=alice.
		if (StringHelper.isEmpty(attrName)) {
			attrName = "userName";
			attrValue = apiRequest.getParameter("userName", "");
		}
		String oldPassword = apiRequest.getParameter("oldPassword", "");
		String newPassword = apiRequest.getParameter("newPassword", "");
		String ensurePassword = apiRequest.getParameter("ensurePassword", "");

		if (LOG.isInfoEnabled()) {
			LOG.info("reset password,attrName=[" + attrName + "]!");
		}

		User user = idsCtx.getServiceContext().getUserService()
				.getUser(attrName, attrValue);
		if (user == null) {
			if (LOG.isEnabledFor(Level.ERROR)) {
				LOG.error("the user where " + attrName + "=" + attrValue
						+ "]is not exist!");
			}
			throw new IdMException(-14, "用户:[" + attrName
					+ "=" + attrValue + "]不存在！");
		}
		// These checks run before any write, so a wrong old password or a rejected or mismatched
		// new password never reaches resetPwd.
		String validateRes = validateUserInfo(attrName, oldPassword,
				newPassword, ensurePassword, user);
		if (validateRes != null)
			throw new IdMException(-6,
					validateRes);
		// The same user is passed both as the acting user and as the target, and the confirmation
		// password is sent along with the new one.
		boolean bSuccess = idsCtx.getServiceContext().getUserService()
				.resetPwd(apiRequest.getAPIRequestContext(), user,
						apiRequest.getCoAppName(), user, newPassword,
						ensurePassword);
		// A false result is reported as 407, whose message covers both a repeated password and no
		// write permission on the password.
		if (!bSuccess) {
			throw new IdMException(407,
					"重置失败，与之前密码重复或没有密码的写权限");
		}

		if (LOG.isInfoEnabled()) {
			LOG.info("User:[" + attrValue + "]reset password successfully!");
		}
		apiResponse.setCode(0);
		apiResponse.setDescription("用户[" + attrValue + "]重置密码成功!");
	}

	/**
	 * 校验旧密码、新密码规则及确认密码, 通过时返回 null, 否则返回错误信息.
	 */
	private String validateUserInfo(String attrName, String oldPassword,
			String newPassword, String ensurePassword, User user)
			throws IdMException {
		// The old password is checked with the UI service's login check; the first failing check
		// returns its message and the later checks are skipped.
		if (!idsCtx.getUIService().canPassLogin(user, oldPassword)) {
			if (LOG.isEnabledFor(Level.ERROR)) {
				LOG.error("the oldPassword is not right!");
			}
			return "输入的旧密码[" + oldPassword + "]不正确!";
		}

		// The item carries the user along with the new password, under the validator_password
		// validator name and the userPwd field.
		ValidateItem item = new ValidateItem("validator_password",
				"userPwd", idsCtx
						.getMessage("trsids.validator.password_new"),
				newPassword, user);

		ActionMessages errors = idsCtx
				.getValidatorMgr().getValidator("validator_password")
				.validate(item);
		// Any validator message is returned here, before the new and confirmation passwords are
		// compared.
		if (!errors.isEmpty())
			return errors.getMessageString();

		if (!newPassword.equals(ensurePassword)) {
			if (LOG.isEnabledFor(Level.ERROR)) {
				LOG
						.error("the new password is different from the ensure password!");
			}
			return "输入的新密码[" + newPassword + "]和确认密码[" + ensurePassword
					+ "]不一致!";
		}

		return null;
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

	/**
	 * Name returned by getServiceName for this processor.
	 */
	private static final String NAME = "pwdReset";

}
