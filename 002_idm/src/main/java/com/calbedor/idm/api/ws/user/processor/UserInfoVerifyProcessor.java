/*
 * Answers availability and format questions about a single field before registration. process
 * routes on checkName to the user-name or email checker, and each returns a ServiceUtil response
 * with 0 on success. The user-name path runs local rules first (length, forbidden characters,
 * reserved words) and only then queries the user store. The store is therefore hit only for names
 * that pass every other rule.
 */
package com.calbedor.idm.api.ws.user.processor;

import com.calbedor.idm.admin.servlet.IdmServerFactory;
import com.calbedor.idm.api.ws.user.UserInfoVerifyService;
import com.calbedor.idm.api.ws.util.ServiceUtil;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.system.Const;
import com.calbedor.idm.util.StringValidator;

import org.apache.log4j.Logger;
import org.hibernate.util.StringHelper;

/**
 * 校验用户信息，包括用户名是否可用、邮箱格式是否合法
 * 
 */
public class UserInfoVerifyProcessor {
	private static final Logger LOG = Logger.getLogger(UserInfoVerifyProcessor.class);

	public static String[] process(String checkName, String checkValue) throws Exception {
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("verify user info，the checkName=[").append(checkName)
					.append("],checkValue=[").append(checkValue).append("]!").toString());
		}

		if (StringHelper.isEmpty(checkName)) { // 检测参数为空，即检测非法
			return ServiceUtil.getErrorResponse(-1, "非法检测",
					UserInfoVerifyService.class);
		}

		// userName matches in any letter case, while email below must match exactly; any other
		// name falls through to the -6 error.
		if ("userName".equalsIgnoreCase(checkName)) { // 校验用户名是否可用
			return vefiryUserName(checkValue);
		}

		if ("email".equals(checkName)) { // 校验邮箱格式
			return vefiryUserEmail(checkValue);
		}

		LOG.error(new StringBuilder("not found the match checkName[").append(checkName).append("]!").toString());
		return ServiceUtil.getErrorResponse(-6, new StringBuilder(
				"非法检测，没有找到匹配的检查项[").append(checkName).append("]！").toString(), UserInfoVerifyService.class);
	}

	protected static String[] vefiryUserName(String checkValue) {
		if (StringHelper.isEmpty(checkValue)) {
			return ServiceUtil.getErrorResponse(-1, "请输入用户名",
					UserInfoVerifyService.class);
		}

		// Length bounds apply to the value as sent, so surrounding spaces count, whereas the
		// character scan below looks at the trimmed value.
		if (checkValue.length() < 2) { // 长度小于2，提示信息
			return ServiceUtil.getErrorResponse(-6, "不能小于2个字符",
					UserInfoVerifyService.class);
		}

		if (checkValue.length() > 50) { // 长度大于50，提示信息
			return ServiceUtil.getErrorResponse(-6, "不能超过50个字符",
					UserInfoVerifyService.class);
		}

		// Returns on the first entry of Const.ILLEGAL_CHARS found anywhere in the trimmed name.
		for (int i = 0; i < Const.ILLEGAL_CHARS.length; i++) {// 判断用户名是否包含特殊字符
			if (checkValue.trim().indexOf(Const.ILLEGAL_CHARS[i]) >= 0) {
				return ServiceUtil.getErrorResponse(-6, new StringBuilder(
						"用户名").append(checkValue).append("中含有特殊字符").toString(), UserInfoVerifyService.class);
			}
		}

		if (isReservibleWord(checkValue)) {
			return ServiceUtil.getErrorResponse(-6,
					"用户名不能使用系统保留字", UserInfoVerifyService.class);
		}

		try {
			if (IdmServerFactory.getIdmServer().getModelService().getUIService().findUserByName(checkValue) != null) {
				return ServiceUtil.getErrorResponse(-6, "用户名已经存在",
						UserInfoVerifyService.class);
			}
		} catch (IdMException e) {
			// A store lookup failure is reported as -2 with the exception's message, not as a name
			// conflict.
			return ServiceUtil.getErrorResponse(-2, e.getMessage(),
					UserInfoVerifyService.class);
		}

		return ServiceUtil.getSimpleResponse(0, new StringBuilder("用户名[")
				.append(checkValue).append("]可用").toString(), UserInfoVerifyService.class);
	}

	/**
	 * True when the whole untrimmed value equals any entry of Const.RESERVER_USERNAMES ignoring
	 * case; a reserved word inside a longer name does not count.
	 */
	private static boolean isReservibleWord(String itemValue) {
		for (int i = 0; i < Const.RESERVER_USERNAMES.length; i++) {
			if (Const.RESERVER_USERNAMES[i].equalsIgnoreCase(itemValue)) {
				return true;
			}
		}
		return false;
	}

	protected static String[] vefiryUserEmail(String checkValue) {
		if (StringHelper.isEmpty(checkValue)) {
			return ServiceUtil.getErrorResponse(-6, "邮件地址不允许为空",
					UserInfoVerifyService.class);
		}

		if (!StringValidator.isValidEmail(checkValue)) {
			return ServiceUtil.getErrorResponse(-6, "邮件格式不合法",
					UserInfoVerifyService.class);
		}

		return ServiceUtil.getSimpleResponse(0, "verify email successfully.",
				UserInfoVerifyService.class);
	}
}
