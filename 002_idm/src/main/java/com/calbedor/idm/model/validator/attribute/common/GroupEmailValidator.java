/*
 * Optional email check for an organisation: check returns null (pass) for an empty value or a
 * valid address, and a format-error suffix otherwise.
 */
package com.calbedor.idm.model.validator.attribute.common;

import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.StringValidator;

/**
 * 机构Email校验(可为空)
 */
public class GroupEmailValidator extends AbstractAttrValidator {

	public static final String NAME = "validator_groupEmail";

	@Override
	protected String check(String value) {
		// An empty value short-circuits the OR, so isValidEmail is never called on it.
		return StringHelper.isEmpty(value) || StringValidator.isValidEmail(value) ? null : "格式不合法";
	}

	@Override
	public String getValidatorName() {
		return NAME;
	}
}
