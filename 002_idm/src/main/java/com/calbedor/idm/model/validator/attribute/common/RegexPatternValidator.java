/*
 * Checks that a submitted value is valid java.util.regex syntax, adding one error message to the
 * base validator's messages when it is not. validate delegates to validateRegexPattern, which
 * returns null on success.
 */
package com.calbedor.idm.model.validator.attribute.common;

import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.FormValidateService;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * 
 * <p>Title: RegexPatternValidator.java</p>
 * <p>Description: 正则表达式语法校验器</p>
 */
public class RegexPatternValidator extends AbstractAttrValidator{

	public static final String NAME = "validator_regex_pattern";
	
	/**
	 * This logger is registered under FormValidateService's category, so the debug output below
	 * appears under that logger name and not this class's.
	 */
	private static final Logger logger = Logger.getLogger(FormValidateService.class);
	
	@Override
	public ActionMessages validate(ValidateItem item) {
		ActionMessages messages = super.validate(item);
		ActionMessage message = this.validateRegexPattern(item.getItemKey(), item.getItemValue(), item.getItemDisName());
		if(message == null){
			return messages;
		}
		messages.addActionMessage(message);

		return messages;
	}
	
	/**
	 * The value is compiled only to test its syntax; the compiled Pattern is discarded. A
	 * PatternSyntaxException becomes a generic syntax-error message, and its detail is logged at
	 * debug level.
	 */
	private ActionMessage validateRegexPattern(String itemKey, String itemValue, String itemDisName) {
		String regex = itemValue;
		try{
			Pattern.compile(regex);
		}catch(PatternSyntaxException e){
			logger.debug("get pattern syntax error by regex: " + regex + ", itemKey: " + itemKey + ", itemValue: " + itemValue + ", itemDisplayName: " + itemDisName + ", detail error: ", e);
			return new ActionMessage(itemKey, itemValue, "正则表达式语法错误!");
		}
		return null;
	}

	@Override
	public String getValidatorName() {
		return NAME;
	}

}
