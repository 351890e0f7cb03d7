/*
 * Password check in two stages. check rejects empty values and values hasIllegalCharacter flags.
 * validate then adds a separate message if the value equals the attached user's name, ignoring
 * case.
 */
package com.calbedor.idm.model.validator.attribute.user;

import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.util.StringHelper;

/**
 * 密码校验: 非空, 不含特殊字符及空白, 不能与用户名(ValidateItem所带的用户)相同
 */
public class PasswordValidator extends AbstractAttrValidator {

	public static final String NAME = "validator_password";

	@Override
	public ActionMessages validate(ValidateItem item) {
		ActionMessages messages = super.validate(item);
		String value = item.getItemValue();
		// Runs only when super.validate returned no messages and a user is attached; e.g. password
		// "Alice" for user "alice" gets the same-as-user-name message.
		if (messages.isEmpty() && item.getUser() != null && value.equalsIgnoreCase(item.getUser().getUserName())) {
			messages.addActionMessage(new ActionMessage(item.getItemKey(), "", item.getItemDisName() + "不能与用户名相同"));
		}
		return messages;
	}

	@Override
	protected String check(String value) {
		if (StringHelper.isEmpty(value)) {
			return "不允许为空";
		}
		return hasIllegalCharacter(value) ? "中含有特殊字符或空白" : null;
	}

	@Override
	public String getValidatorName() {
		return NAME;
	}
}
