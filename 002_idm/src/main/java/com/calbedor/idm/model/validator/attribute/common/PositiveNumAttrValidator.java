/*
 * Checks that an attribute value is a positive integer, adding at most one error message to those
 * returned by the base validator. validate first collects the base messages, then calls
 * validateInternal, which returns null on success or a single ActionMessage. getWarnHintHtml adds
 * a "must be numeric" note to the base hint for fields this validator applies to.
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
 * 
 * <p>Title: PositiveNumAttrValidator.java</p>
 * <p>Description: 正整数属性校验器</p>
 */
public class PositiveNumAttrValidator extends AbstractAttrValidator{

	public static final String NAME = "validator_positive_number";
	private static final Logger logger = Logger.getLogger(PositiveNumAttrValidator.class);
	@Override
	public ActionMessages validate(ValidateItem item) {
		ActionMessages messages = super.validate(item);
		String numStr = item.getItemValue();
		boolean isVerifyNull = item.isVerifyNull();
		ActionMessage message = validateInternal(item.getItemKey(), item.getItemDisName(), numStr, isVerifyNull);//校验数字的正确性
		if(message == null){
			return messages;
		}
		messages.addActionMessage(message);
		return messages;
	}
	
	/**
	 * An empty value fails only when isVerifyNull is set; otherwise it passes without parsing.
	 * Non-empty values go through new Integer, so "0" and "-5" get the "must be > 0" message.
	 * "abc" and "2147483648" (one past Integer.MAX_VALUE) throw NumberFormatException and get the
	 * range message instead.
	 */
	private ActionMessage validateInternal(String itemKey, String itemDispayName, String numStr, boolean isVerifyNull){
		if(isVerifyNull && StringHelper.isEmpty(numStr)){
			return new ActionMessage(itemKey, numStr, (itemDispayName +"不允许为空"));
		}
		if(!isVerifyNull && StringHelper.isEmpty(numStr)){
			return null;
		}
		else{
			int positiveNumber;
			try{
				positiveNumber = new Integer(numStr);
				if(positiveNumber > 0){
					return null; //正整数
				} else{
					return new ActionMessage(itemKey, numStr, (itemDispayName + "必须大于0"));
				}
			}catch(NumberFormatException e){
				return new ActionMessage(itemKey, numStr, (itemDispayName + "必须是正整数（小于"+Integer.MAX_VALUE+"）" ));
			}
		}
	}

	@Override
	public String getValidatorName() {
		return NAME;
	}

	@Override
	public String getWarnHintHtml(CustomField customField) {
		if (customField == null) {
			return super.getWarnHintHtml(customField);
		}
		// The hint is extended when the field either names this validator or is integer-typed; it
		// falls back to the base hint only when both conditions fail.
		if (!getValidatorName().equals(customField.getValidatorType())
				&& !customField.isIntegerType()) {
			logger.debug("get customField validatorType["
					+ customField.getValidatorType()
					+ "] is not equals with current validator["
					+ getValidatorName() + "]!");
			return super.getWarnHintHtml(customField);
		}
		StringBuffer warnBuffer = new StringBuffer(1024*10);
		warnBuffer.append("必须是数字");
		return super.getWarnHintHtml(customField) + warnBuffer.toString();
	}

}
