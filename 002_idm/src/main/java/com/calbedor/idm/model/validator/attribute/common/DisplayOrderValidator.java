/*
 * Validates a display-order attribute as an integer from 1 to a total. The total comes from the
 * item's attached object, read through toString. Validation is skipped entirely for a new user.
 * The first failing check produces the single message added to the base validator's result.
 */
package com.calbedor.idm.model.validator.attribute.common;

import com.calbedor.dev4.jdk16.utils.NumberUtil;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.util.StringHelper;

public class DisplayOrderValidator extends AbstractAttrValidator {

	public static final String NAME = "validator_displayorder";

	@Override
	public ActionMessages validate(ValidateItem attrItem) {

		ActionMessages messages = super.validate(attrItem);
		String displayOrderStr = attrItem.getItemValue();
		// The item's object is required here: its string form is the upper bound of the allowed
		// range.
		String total = attrItem.getObject().toString();
		boolean isVerifyNull = attrItem.isVerifyNull();

		ActionMessage message = validateDisplayOrder(attrItem.getItemKey(),
				attrItem.getItemDisName(), displayOrderStr, total, isVerifyNull, attrItem.getUser());
		if (message == null) {
			return messages;
		} else {
			messages.addActionMessage(message);
		}
		return messages;
	}
	/**
	 * 
	 * @param itemKey 属性名
	 * @param itemDisName 属性中文名称
	 * @param displayOrderStr 排序号码值
	 * @param total 总数
	 * @param isVerifyNull 是否验证为空
	 * @param user 
	 * @return
	 */
	private ActionMessage validateDisplayOrder(String itemKey,
			String itemDisName, String displayOrderStr, String total,
			boolean isVerifyNull, User user) {

		// 新建用户,不进行此项验证
		if (user != null && user.isNew()) {
			// A new user has no position yet, so no order rule applies.
			return null;
		}
		if (isVerifyNull && StringHelper.isEmpty(displayOrderStr)) {
			return new ActionMessage(itemKey, displayOrderStr, itemDisName
					+ "不允许为空");
		}
		// 是否为合法正整数
		boolean isInternal = isInternal(displayOrderStr);

		// The total is parsed before the positive check so that the error text can show the range.
		// For example, a total of "5" and a value of "0" give "必须是正整数（1-5）".
		long totalNum = NumberUtil.parseLong(total, 0l);

		if (!isInternal) {
			return new ActionMessage(itemKey, displayOrderStr, itemDisName
					+ "必须是正整数（1-" + totalNum + "）");
		}
		long displayOrderNum = NumberUtil.parseLong(displayOrderStr, 0l);

		// 序号是否在1-总个数之间
		boolean isLegalDisplayOrder = isLegalDisplayOrder(displayOrderNum,
				totalNum);
		if (!isLegalDisplayOrder) {
			// Reached for a positive value above the total. For example, a value of "7" with a
			// total of "5" gives "请填写1-5的整数!". If the total parses to 0, no value passes.
			return new ActionMessage(itemKey, displayOrderStr, "请填写1-"
					+ totalNum + "的整数!");
		}

		return null;
	}
	/**
	 * 是否为合法正整数
	 * @param displayOrderStr
	 * @return
	 */
	private boolean isInternal(String displayOrderStr) {
		try {
			long positiveNumber = NumberUtil.parseLong(displayOrderStr, 0l);
			// A value that parses to 0 or less, or one whose parse raises NumberFormatException,
			// counts as not positive.
			if (positiveNumber > 0) {
				return true;
			} else {
				return false;
			}
		} catch (NumberFormatException e) {
			return false;
		}

	}
	/**
	 * 是否合法显示号码
	 * @param displayOrderNum
	 * @param toalNum
	 * @return
	 */
	private boolean isLegalDisplayOrder(long displayOrderNum, long toalNum) {
		if (displayOrderNum < 1 || displayOrderNum > toalNum) {
			return false;
		}
		return true;

	}

	@Override
	public String getValidatorName() {
		return NAME;
	}
}
