/*
 * Runs a field-length check on a custom-field value and wraps any resulting message in an
 * ActionMessages. The item's value is passed to validateFieldLength as both the attribute name and
 * the value, together with the item's CustomField.
 */
package com.calbedor.idm.model.validator.attribute.customfield;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;

/**
 * 
 * <p>Title: FieldLengthValidator.java</p>
 * <p>Description: 字段长度校验器</p>
 */
public class FieldLengthValidator extends AbstractAttrValidator {

	public static final String NAME = "validator_customField_length_legal";

	@Override
	public ActionMessages validate(ValidateItem item) {
		// Starts from an empty ActionMessages rather than super.validate, so no base-class
		// messages are included in the result.
		ActionMessages messages = new ActionMessages();
		String attrName = item.getItemValue();
		CustomField customField = item.getCustomField();
		ActionMessage message = this.validateFieldLength(item.getItemKey(),
				item.getItemDisName(), attrName, item.getItemValue(),
				customField);

		if (message == null) {
			return messages;
		}
		messages.addActionMessage(message);
		return messages;
	}

	@Override
	public String getValidatorName() {
		return NAME;
	}
	
}
