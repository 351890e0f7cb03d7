/*
 * Checks that a time value lies in the future and adds one error message to the base validator's
 * messages when it does not. A value may be a "yyyy-MM-dd" date or raw epoch milliseconds; empty,
 * "0" and "-1" are accepted as unset. getWarnHintHtml explains the rule in the field hint.
 */
package com.calbedor.idm.model.validator.attribute.common;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.StringHelper;

/**
 * 
 * <p>Title: TimeValidator.java</p>
 * <p>Description: 时间校验器</p>
 */
public class TimeValidator  extends AbstractAttrValidator{

	public static final String NAME = "validator_time";
	@Override
	public ActionMessages validate(ValidateItem item) {
		ActionMessages messages = super.validate(item);
		String value = item.getItemValue();
		ActionMessage message = this.validateTime(item.getItemKey(), item.getItemDisName(), value);//校验时间的正确性
		if(message == null){
			return messages;
		}
		messages.addActionMessage(message);
		return messages;
	}
	 
	private ActionMessage validateTime(String itemKey, String itemDisName, String value){
		// "0" and "-1" are treated like an empty value and pass without any date check.
		if(StringHelper.isEmpty(value)||"0".equals(value)||"-1".equals(value)){
			return null;
		}
		
		// A result of -1 from the date parse is treated as "not a date".
		long time =  DateUtil.stringToTimeMillis(value, "yyyy-MM-dd");
		long leastTime = DateUtil.stringToTimeMillis("1970-01-02", "yyyy-MM-dd");
		
		// Fallback for raw milliseconds: a number is accepted only when it exceeds the millis of
		// 1970-01-02. For example "1893456000000" is used as the time, while "12345" stays -1 and
		// gets the format error.
		if(time == -1 && StringHelper.parseLong(value) > leastTime){
			time = StringHelper.parseLong(value);
		}
		
		if(time == -1){
			return new ActionMessage(itemKey, value, (itemDisName + "格式不合法" ));
		}
		
		long currentTime = System.currentTimeMillis();
		
		// The comparison is strict, so a time equal to the current millisecond passes; any earlier
		// time fails.
		if(time<currentTime){
			return new ActionMessage(itemKey, value, (itemDisName + "应该晚于系统时间" ));
		}
		return null;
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
		// Both comparisons test the same NAME, so the hint is extended only when the field's
		// validator type equals this validator's name.
		if (!getValidatorName().equals(customField.getValidatorType())
				&& !NAME.equals(customField
				.getValidatorType())) {
			return super.getWarnHintHtml(customField);
		}
		StringBuffer warnBuffer = new StringBuffer(1024);
		
		// Only the validEndTime field adds the note that leaving it blank means permanently valid.
		if ("validEndTime".equals(customField.getFieldName())) {
			warnBuffer.append(customField.getDisplayName() + "必须晚于当前系统时间，" + "不填表示永久有效");
		} else {
			warnBuffer.append(customField.getDisplayName() + "必须晚于当前系统时间");
		}
		
		return super.getWarnHintHtml(customField) + warnBuffer.toString();
	}

}
