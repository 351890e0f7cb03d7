/*
 * Checks a name on an identity document in order: empty, then illegal characters with spaces
 * allowed, then length over 50. Returns the first failing suffix or null.
 */
package com.calbedor.idm.model.validator.attribute.user;

import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.util.StringHelper;

/**
 * 证件姓名校验: 非空, 不含特殊字符(可含空格), 不超过50个字符
 */
public class TrueNameValidator extends AbstractAttrValidator {

	public static final String NAME = "validator_trueName";

	@Override
	protected String check(String value) {
		if (StringHelper.isEmpty(value)) {
			return "不允许为空";
		}
		if (hasIllegalCharacterAllowWhiteSpace(value)) {
			return "中含有特殊字符";
		}
		// 50 chars pass and 51 fail.
		return value.length() > 50 ? "字符长度不能超过50" : null;
	}

	@Override
	public String getValidatorName() {
		return NAME;
	}
}
