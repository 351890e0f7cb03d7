/*
 * Checks that a database attribute name is present and passes StringValidator.isValidDBName. At
 * most one message is added to those returned by the base validate.
 */
package com.calbedor.idm.model.validator.attribute.system;

import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.util.StringValidator;

public class DBAttrNameValidator extends AbstractAttrValidator {
	@Override
	public String getValidatorName() {
		return NAME;
	}

	@Override
	public ActionMessages validate(ValidateItem item) {
		// Starts from the base class's messages, so this check adds to them rather than replacing
		// them.
		ActionMessages msgs = super.validate(item);
		String attr = item.getItemValue();
		ActionMessage msg = validateDBAttr(item.getItemKey(),
				item.getItemDisName(), attr);
		if (null == msg) {
			return msgs;
		}
		msgs.addActionMessage(msg);
		return msgs;
	}

	private ActionMessage validateDBAttr(String attrName,
			String attrDisplayName, String attr) {
		// Emptiness is tested first, so an empty value gets the null-not-allowed message instead
		// of the invalid-name one.
		if (StringHelper.isEmpty(attr)) {
			return new ActionMessage(attrName, attr, new StringBuilder(
					String.valueOf(attrDisplayName)).append(
					idsCtx.getMessage("trsids.validator.base_attr_not_allow_null"))
					.toString());
		}

		// The name rule itself lives in StringValidator.isValidDBName; the message text comes from
		// the context's message lookup.
		if (!StringValidator.isValidDBName(attr)) {
			return new ActionMessage(attrName, attr, new StringBuilder(
					String.valueOf(attrDisplayName)).append(
					idsCtx.getMessage("trsids.validator.db_attr_invalid")).toString());
		}
		return null;
	}

	public static final String NAME = "validator_db_attr";
}
