/*
 * Required-value check: check returns the empty-value suffix when StringHelper reports the value
 * empty, and null (pass) otherwise.
 */
package com.calbedor.idm.model.validator.attribute.common;

import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.util.StringHelper;

/**
 * 非空校验
 */
public class NotNullValidator extends AbstractAttrValidator {

	public static final String NAME = "validator_notNull";

	@Override
	protected String check(String value) {
		return StringHelper.isEmpty(value) ? "不允许为空" : null;
	}

	@Override
	public String getValidatorName() {
		return NAME;
	}
}
