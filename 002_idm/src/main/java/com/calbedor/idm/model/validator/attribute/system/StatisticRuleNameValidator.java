/*
 * Validates a statistic rule name through a chain of checks where the first failure produces the
 * only message: empty, then illegal characters, then full-width special characters, then a lookup
 * through the statistic server for a rule already using the name. The rule being edited comes from
 * the item's attached object and is passed to that lookup along with the name.
 */
package com.calbedor.idm.model.validator.attribute.system;

import com.calbedor.idm.data.bo.StatisticRule;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.StringValidator;

import org.apache.log4j.Logger;

public class StatisticRuleNameValidator extends AbstractAttrValidator {

	private final static Logger logger = Logger
			.getLogger(StatisticRuleNameValidator.class);

	@Override
	public String getValidatorName() {
		return NAME;
	}

	public ActionMessages validate(ValidateItem item) {
		ActionMessages msgs = new ActionMessages();
		String systemParam = item.getItemValue();
		// The item's object must be a StatisticRule or null; any other type throws
		// ClassCastException here.
		StatisticRule statisticRule = (StatisticRule) item.getObject();
		ActionMessage msg = validateStatisticRuleName(item.getItemKey(),
				item.getItemDisName(), systemParam, statisticRule);
		if (null == msg) {
			return msgs;
		}
		msgs.addActionMessage(msg);

		return msgs;
	}

	private ActionMessage validateStatisticRuleName(String attrName,
			String attrDisplayName, String attr, StatisticRule statisticRule) {
		if (StringHelper.isEmpty(attr)) {
			return new ActionMessage(attrName, attr, new StringBuilder(
					String.valueOf(attrDisplayName)).append("不允许为空").toString());
		}

		if (hasIllegalCharacter(attr)) {
			return new ActionMessage(attrName, attr, new StringBuilder(
					String.valueOf(attrDisplayName)).append("中含有特殊字符").toString());
		}

		if (StringValidator.hasFullAngleSpecialCharacter(attr)) {
			return new ActionMessage(attrName, attr, new StringBuilder(
					String.valueOf(attrDisplayName)).append("中含有全角特殊字符").toString());
		}

		// If the name lookup throws IdMException, the error is logged and the name is accepted, so
		// a failed lookup produces no message.
		try {
			boolean exist = idsCtx.getStatisticServer()
					.getStatisticRuleManager().isExistRuleName(attr,
							statisticRule);
			if (!exist) {
				return null;
			}
			// Reached only when isExistRuleName reports the name as taken.
			return new ActionMessage(attrName, attr, new StringBuilder(
					String.valueOf(attrDisplayName)).append("已被占用，不允许重复").toString());

		} catch (IdMException e) {
			logger.error(new StringBuilder(
					"run error while find statistic rule by name[").append(attr)
					.append("], e").toString());
			return null;
		}
	}

	public static final String NAME = "validator_statistic_rule_name";
}
