/*
 * Handles the resetPwdv5 API call, which resets a password after the caller proves an activation
 * code instead of the old password. process finds users by an attribute, userName by default, and
 * requires exactly one match. It checks the new and confirmation passwords through baseValidate,
 * verifies the activation code through the user service, and only then resets the password.
 * Because the passwords are validated first, a rejected password never reaches activateUser.
 * Failures throw IdMException with code -14, 1038, 7001, -4 or 407, and success sets code 0.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.util.StringHelper;

/**
 * 通过激活码验证的方式重置用户密码 参数说明:
 * 
 * @param attrName
 *            : 属性名称, 默认为 userName
 * @param attrValue
 *            :属性值
 * @param activationCode
 *            :激活码
 * @param newPassword
 *            :新密码
 * @param ensurePassword
 *            :确认密码
 * 
 */
public class ResetPwdV5Processor implements IAPIProcessor {
	private static final Logger LOG = Logger
			.getLogger(ResetPwdV5Processor.class);
	/**
	 * Context for the user service, validators and messages; it is set once by the constructor.
	 */
	private IDSContext idsCtx;
	private final static String NAME = "resetPwdv5";

	public ResetPwdV5Processor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		String attrName = apiRequest.getParameter("attrName", "userName");
		String attrValue = apiRequest.getParameter("attrValue", "");
		SearchFilter sf = new SearchFilter();
		// At most five matches are fetched; any count above one is rejected below, so the cap only
		// bounds the query.
		sf.setMaxResults(5);
		sf.addEqCondition(attrName, attrValue);
		List<User> users = idsCtx.getServiceContext().getUserService()
				.findByFilter(sf);
		// No match gives -14. When attrValue is exactly admin, whatever the attribute, the message
		// instead says the built-in administrator can't be reset here.
		if (users == null || users.size() == 0) {
			String propmt = "admin".equals(attrValue) ? "该用户为系统内置管理员, 不能在这里重置密码!"
					+ "请和系统维护人员联系!"
					: "用户[" + attrValue + "]不存在！";
			throw new IdMException(-14, propmt);
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("find user by attrName [" + attrName + "] , attrValue["
					+ attrValue + "] , user size [" + users.size() + "] !");
		}

		// More than one match, e.g. two users sharing the same attribute value, gives 1038 instead
		// of picking one of them.
		if (users.size() > 1) {
			throw new IdMException(1038, "用户不唯一！");
		}
		User user = users.get(0);
		String newPassword = apiRequest.getParameter("newPassword", "");
		String ensurePassword = apiRequest.getParameter("ensurePassword", "");
		// A null result means every password check passed; any message is thrown with code 7001.
		String checkPwdResult = baseValidate(newPassword, ensurePassword);
		if (checkPwdResult != null) {
			throw new IdMException(
					7001,
					checkPwdResult);
		}
		String activationCode = apiRequest.getParameter("activationCode", "");
		// activateUser returns a status string, and only the exact string 200 counts as a verified
		// code; any other value, null included, gives -4.
		String pwdConfirmResult = idsCtx.getServiceContext().getUserService()
				.activateUser(user, attrName, activationCode);
		if (LOG.isDebugEnabled()) {
			LOG.debug("verify activationCode [" + activationCode
					+ "] , result is [" + pwdConfirmResult + "] !");
		}
		if (!"200".equals(pwdConfirmResult)) {
			throw new IdMException(-4,
					"激活码验证失败！");
		}
		// The same user is passed both as the acting user and as the target of the reset.
		boolean resetResult = idsCtx.getServiceContext().getUserService()
				.resetPwd(apiRequest.getAPIRequestContext(), user,
						apiRequest.getCoAppName(), user, newPassword,
						ensurePassword);
		if (LOG.isDebugEnabled()) {
			LOG.debug("to reset user [" + user.getUserName()
					+ "] password , reset pwd result is " + resetResult);
		}
		if (!resetResult) {
			throw new IdMException(407,
					"重置失败，与之前密码重复或没有密码的写权限");
		}
		LOG.info("User:[" + attrValue + "]reset password successfully!");
		apiResponse.setCode(0);
		apiResponse.setDescription("用户[" + attrValue + "]重置密码成功!");
	}

	/**
	 * Returns null when both passwords are non-empty, the password validator reports nothing and
	 * the two match; otherwise it returns the first failing check's message. The emptiness checks
	 * come first, so the validator never sees an empty password.
	 */
	private String baseValidate(String newPwd, String ensurePwd)
			throws IdMException {
		if (StringHelper.isEmpty(newPwd)) {
			return "新密码不允许为空!";
		}
		if (StringHelper.isEmpty(ensurePwd)) {
			return "确认密码不允许为空!";
		}
		// Unlike the self-service reset, this item is built without a user.
		ValidateItem item = new ValidateItem("validator_password",
				"userPwd",
				idsCtx.getMessage("trsids.validator.password_new"), newPwd);
		ActionMessages errors = idsCtx.getValidatorMgr()
				.getValidator("validator_password").validate(item);
		if (!errors.isEmpty()) {
			return errors.getMessageString();
		}
		if (!newPwd.equals(ensurePwd)) {
			return "用户的新密码与确认密码不一致!";
		}
		return null;
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
}
