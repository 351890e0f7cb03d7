/*
 * Validates that an attribute is an integer within Java int range and not negative. The custom
 * field's not-null flag decides whether an empty value fails or passes. Without a field, an empty
 * value fails. It also extends the base warning hint with the non-negative rule.
 */
package com.calbedor.idm.model.validator.attribute.common;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * 非负整数识别器
 */
public class NonnegativeIntegerValidator extends AbstractAttrValidator {

	public static final String NAME = "validator_nonnegative";

	private final static Logger logger = Logger.getLogger(NonnegativeIntegerValidator.class);

	@Override
	public ActionMessages validate(ValidateItem attrItem) {

		ActionMessages messages = super.validate(attrItem);
		String numStr = attrItem.getItemValue();

		ActionMessage message = validateInternal(attrItem.getItemKey(), attrItem.getItemDisName(), numStr, attrItem.getCustomField());
		if (message == null) {
			return messages;
		} else {
			messages.addActionMessage(message);
		}
		return messages;
	}

	private ActionMessage validateInternal(String itemKey, String itemDispayName, String numStr, CustomField field) {
		if (field != null) {
			// With a field present, its not-null flag alone decides the empty case: an empty value
			// fails when the field requires a value and passes when it does not.
			if (field.isNotNull() && StringHelper.isEmpty(numStr)) {
				return new ActionMessage(itemKey, numStr, itemDispayName + "不允许为空，必须是整型数字（小于" + Integer.MAX_VALUE + "）");
			} else if (!field.isNotNull() && StringHelper.isEmpty(numStr)) {
                return null;
            }
		}

		// Without a field, an empty value is treated as required and fails.
		if (field == null && StringHelper.isEmpty(numStr)) {
            return new ActionMessage(itemKey, numStr, itemDispayName + "不允许为空，必须是整型数字（小于" + Integer.MAX_VALUE + "）");
        }

		try {
			// Parsing as an Integer rejects non-integers and values outside int range. For
			// example, "3.5" and "2147483648" both get the "必须是整型数字" message.
			new Integer(numStr);
		} catch (NumberFormatException nfe) {
			return new ActionMessage(itemKey, numStr, itemDispayName + "必须是整型数字（小于" + Integer.MAX_VALUE + "）");
		}

		//验证是否非负
		if (StringHelper.parseInt(numStr) < 0) {
		    return new ActionMessage(itemKey, numStr, itemDispayName + "必须大于等于0");
		}
		return null;
	}

	@Override
	public String getValidatorName() {
		return NAME;
	}

    @Override
    public String getWarnHintHtml(CustomField customField) {
        if (customField != null) {
            // The base hint alone is returned only when the field names a different validator and
            // is also not an integer type. An integer-type field always gets the non-negative
            // suffix.
            if (!this.getValidatorName().equals(customField.getValidatorType()) && !customField.isIntegerType()) {
                logger.debug("get customField validatorType[" + customField.getValidatorType() + "] is not equals with current validator[" + this.getValidatorName() + "]!");
                return super.getWarnHintHtml(customField);
            }
            StringBuffer warnBuffer = new StringBuffer(10240);
            warnBuffer.append("必须是非负整数（小于" + Integer.MAX_VALUE + "）");
            return super.getWarnHintHtml(customField) + warnBuffer.toString();
        }
        return super.getWarnHintHtml(customField);
    }
}
