/*
 * Validates a user's display order once the base checks pass. It rejects values that are negative
 * or that parse to 0 without being "0". When the user carries a displayOrder change log, it also
 * requires the value to lie between 1 and the total user count.
 */
package com.calbedor.idm.model.validator.attribute.user;

import com.calbedor.dev4.jdk16.utils.NumberUtil;
import com.calbedor.idm.data.bo.AttributeChangeLog;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;

/**
 * 
 * 用户排序校验器
 * 
 * 会在1至用户总数之间
 */
public class UserOrderValidator extends AbstractAttrValidator {

	public static final String NAME = "validator_userOrder";

	private IDSContext idsCtx;

	public UserOrderValidator(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public ActionMessages validate(ValidateItem item) {
		ActionMessages result = super.validate(item);
		if (!result.isEmpty()) {
			return result;
		}
		//新建用户时，不作该校验
		User user = item.getUser();
		// For a new user the method returns null rather than an ActionMessages.
		if (user != null && user.isNew()) {
			return null;
		}

		String order = item.getItemValue();
		int orderValue = NumberUtil.parseInt(order);
		int total = idsCtx.getUserManager().total();
		// && binds tighter than ||, so "-3" fails through orderValue < 0, while "0" passes here
		// and is judged by the range check below.
		if (!"0".equals(order) && orderValue == 0 || orderValue < 0) {
			result.addActionMessage(new ActionMessage(item.getItemKey(), item
					.getItemValue(), idsCtx.getMessage(
					"trsids.validator.size.illegal", item.getItemDisName(), 1,
					total)));
			return result;
		}
		//检验用户顺序是否在范围内
		if (user == null)
			return result;
		AttributeChangeLog changeLog = (AttributeChangeLog) user.getChangeLogs().get(
				"displayOrder");
		if (changeLog == null)
			return result;

		// Example with a total of 50: "51" fails, "0" fails and "50" passes; the message names the
		// range 1 to total.
		if (orderValue > total || orderValue <= 0) {
			result.addActionMessage(new ActionMessage(item.getItemKey(), item
					.getItemValue(), idsCtx.getMessage(
					"trsids.validator.size.illegal", item.getItemDisName(), 1,
					total)));
		}
		return result;
	}

	@Override
	public String getValidatorName() {
		return NAME;
	}
}
