/*
 * Optional phone check: empty passes, and anything else must fit the pattern below.
 */
package com.calbedor.idm.model.validator.attribute.common;

import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.util.StringHelper;

/**
 * 电话号码校验(可为空): 数字及 + - ( ) 空格, 3到30个字符
 */
public class PhoneValidator extends AbstractAttrValidator {

	public static final String NAME = "validator_phone";

	@Override
	protected String check(String value) {
		// matches needs the whole string to fit, 3 to 30 chars of digits, '+', '(', ')', '-' or
		// space; e.g. "(01) 234-567" passes and "12" fails.
		return StringHelper.isEmpty(value) || value.matches("[0-9+()\\- ]{3,30}") ? null : "格式不合法";
	}

	@Override
	public String getValidatorName() {
		return NAME;
	}
}
