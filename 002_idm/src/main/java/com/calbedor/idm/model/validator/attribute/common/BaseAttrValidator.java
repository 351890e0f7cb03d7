/*
 * Checks a value in order: empty values fail with a localized message from the context, then
 * special characters or whitespace fail, then more than 255 characters fail. Only the first failed
 * rule is reported.
 */
package com.calbedor.idm.model.validator.attribute.common;

import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.util.StringHelper;

/**
 * 基本校验: 非空, 不含特殊字符及空白, 不超过255个字符
 */
public class BaseAttrValidator extends AbstractAttrValidator {

	public static final String NAME = "validator_base";

	@Override
	protected String check(String value) {
		if (StringHelper.isEmpty(value)) {
			return idsCtx.getMessage("trsids.validator.base_attr_not_allow_null");
		}
		if (hasIllegalCharacter(value)) {
			return "中含有特殊字符或空白";
		}
		return value.length() > 255 ? "字符长度不能超过255" : null;
	}

	@Override
	public String getValidatorName() {
		return NAME;
	}
}
