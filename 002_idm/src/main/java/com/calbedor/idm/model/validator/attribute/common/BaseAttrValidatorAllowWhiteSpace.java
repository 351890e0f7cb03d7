/*
 * Validates a required text attribute that may contain whitespace. It adds at most one message to
 * the base validator's result. The checks run in a fixed order, and the first failure wins.
 */
package com.calbedor.idm.model.validator.attribute.common;

import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.util.StringHelper;

public class BaseAttrValidatorAllowWhiteSpace extends AbstractAttrValidator {

	public static final String NAME = "validator_base_allow_white_space";
	
    @Override
    public ActionMessages validate(ValidateItem attrItem) {
    	ActionMessages messages = super.validate(attrItem);
    	String email = attrItem.getItemValue();
    	ActionMessage message = validateBaseInfo(attrItem.getItemKey(), attrItem.getItemDisName(), email);
	    if (message == null){
	    	return messages;
	    }else{
	    	messages.addActionMessage(message);
	    	return messages;
	    }
    }
    
    private ActionMessage validateBaseInfo(String itemKey, String itemDisName, String baseInfo) {
        // Emptiness is checked before anything else, so an empty value reports only the "不允许为空"
        // message.
        if (StringHelper.isEmpty(baseInfo)) {
            return new ActionMessage(itemKey, baseInfo, itemDisName + "不允许为空");
        }
        if (hasIllegalCharacterAllowWhiteSpace(baseInfo)) {
            return new ActionMessage(itemKey, baseInfo, itemDisName + "中含有特殊字符");
        }
        // The length check runs only after the character check passes. A 255-character value
        // passes; a 256-character value with no illegal characters gets the length message.
        if (baseInfo.length() > 255) {
            return new ActionMessage(itemKey, baseInfo, itemDisName + "字符长度不能超过255");
        }
        return null;
    }

    @Override
    public String getValidatorName() {
        return NAME;
    }
}
