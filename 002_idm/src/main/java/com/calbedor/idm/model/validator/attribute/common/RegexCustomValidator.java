/*
 * Registers a validator under its own name without overriding check, so all checking is whatever
 * AbstractAttrValidator does.
 */
package com.calbedor.idm.model.validator.attribute.common;

import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;

/**
 * 用户模板中自定义正则的校验: 只按表单项自带的正则规则校验(基类)
 */
public class RegexCustomValidator extends AbstractAttrValidator {

	public static final String NAME = "validator_regex_custom";

	@Override
	public String getValidatorName() {
		return NAME;
	}
}
