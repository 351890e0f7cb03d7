/*
 * Validates a Quartz cron expression attribute. An empty value passes unless the item requires a
 * value. A non-empty value must pass Quartz's syntax check and must also build a CronExpression
 * that can compute its next fire time from now. Any failure adds a single message to the base
 * validator's result.
 */
package com.calbedor.idm.model.validator.attribute.common;

import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.util.StringHelper;

import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.CronExpression;

public class CronExpressionValidator extends AbstractAttrValidator {

	public static final String NAME = "cron_expression";

	private final static Logger logger = Logger
			.getLogger(CronExpressionValidator.class);

	@Override
	public ActionMessages validate(ValidateItem attrItem) {

		ActionMessages messages = super.validate(attrItem);
		String cronExpression = attrItem.getItemValue();
		boolean isVerifyNull = attrItem.isVerifyNull();

		ActionMessage message = validateExpression(attrItem.getItemKey(),
				attrItem.getItemDisName(), cronExpression, isVerifyNull);
		if (message == null) {
			return messages;
		} else {
			messages.addActionMessage(message);
			return messages;
		}
	}
	/**
	 * 验证cron表达式
	 * @param itemKey
	 * @param itemDisName
	 * @param cronExpression
	 * @param isVerifyNull
	 * @return
	 */
	private ActionMessage validateExpression(String itemKey, String itemDisName,
			String cronExpression, boolean isVerifyNull) {
		// The two empty checks cover both settings of isVerifyNull. After them the expression is
		// known to be non-empty.
		if (!isVerifyNull && StringHelper.isEmpty(cronExpression)) {
			return null;
		}
		if (isVerifyNull && StringHelper.isEmpty(cronExpression)) {
			return new ActionMessage(itemKey, cronExpression, itemDisName
					+ "不允许为空");
		}

		// 验证表达式格式是否合法
		if (!CronExpression.isValidExpression(cronExpression)) {
			return new ActionMessage(itemKey, cronExpression, itemDisName
					+ "格式不合法");
		}
		// 验证表达式能否正常执行
		try {
			// The computed date is discarded. The call exists only so that any Throwable raised
			// while building or evaluating the expression becomes the "不能正常执行" message.
			CronExpression ce = new CronExpression(cronExpression);
			@SuppressWarnings("unused")
			Date ret = ce.getNextValidTimeAfter(new Date());
		} catch (Throwable t) {
			return new ActionMessage(itemKey, cronExpression, itemDisName
					+ "不能正常执行");
		}

		return null;

	}

	@Override
	public String getValidatorName() {
		return NAME;
	}

}
