/*
 * Validates a required attribute under the loose character rule. An empty value, or one with
 * characters that hasLooseIllegalCharacter rejects, adds one message to the base validator's
 * result. There is no length limit.
 */
package com.calbedor.idm.model.validator.attribute.common;

import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.util.StringHelper;

public class LooseAttrValidator extends AbstractAttrValidator {

	public static final String NAME = "validator_loose";

	@Override
	public ActionMessages validate(ValidateItem attrItem) {

		ActionMessages messages = super.validate(attrItem);
		String itemValue = attrItem.getItemValue();
		ActionMessage message = validateLooseInfo(attrItem.getItemKey(),
				attrItem.getItemDisName(), itemValue);
		if (message == null) {
			return messages;
		} else {
			messages.addActionMessage(message);
			return messages;
		}
	}

	private ActionMessage validateLooseInfo(String itemKey, String itemDisName,
			String looseInfo) {
		if (StringHelper.isEmpty(looseInfo)) {
			// The message text comes from the inherited idsCtx by key and is appended to the
			// display name. Emptiness is checked first, so an empty value never reaches the
			// character check.
			return new ActionMessage(itemKey, looseInfo, itemDisName
					+ idsCtx.getMessage("trsids.validator.loose_attr_not_allow_null"));
		}
		if (hasLooseIllegalCharacter(looseInfo)) {
			return new ActionMessage(itemKey, looseInfo, itemDisName
					+ idsCtx.getMessage("trsids.validator.loose_attr_has_special_word"));
		}
		return null;
	}

	@Override
	public String getValidatorName() {
		return NAME;
	}

}
