/*
 * Validates a required email item: on top of whatever super.validate reports, it adds one message
 * for an empty value or one for a value StringValidator rejects.
 */
package com.calbedor.idm.model.validator.attribute.common;

import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.StringValidator;

/**
 * 邮箱校验器; 不用IDSContext, 可直接new出来使用.
 */
public class EmailAttrValidator extends AbstractAttrValidator {

	public static final String NAME = "validator_email";

	@Override
	public ActionMessages validate(ValidateItem item) {
		// The base class's messages are the starting list, so this method's checks add to them
		// instead of replacing them.
		ActionMessages messages = super.validate(item);
		String email = item.getItemValue();
		if (StringHelper.isEmpty(email)) {
			// Empty and invalid are exclusive branches, so at most one message is added here. Its
			// text is the item's display name plus a suffix.
			messages.addActionMessage(new ActionMessage(item.getItemKey(), email, item.getItemDisName() + "不允许为空"));
		} else if (!StringValidator.isValidEmail(email)) {
			messages.addActionMessage(new ActionMessage(item.getItemKey(), email, item.getItemDisName() + "格式不合法"));
		}
		return messages;
	}

	@Override
	public String getValidatorName() {
		return NAME;
	}
}
