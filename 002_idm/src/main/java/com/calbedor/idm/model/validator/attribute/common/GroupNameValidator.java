/*
 * Checks an organisation name in a fixed order (empty, then illegal characters with spaces
 * allowed, then length over 255) and returns the first failing suffix, or null when all pass.
 */
package com.calbedor.idm.model.validator.attribute.common;

import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.util.StringHelper;

/**
 * 机构名称校验: 非空, 不含特殊字符(可含空格), 不超过255个字符
 */
public class GroupNameValidator extends AbstractAttrValidator {

	public static final String NAME = "validator_groupName";

	@Override
	protected String check(String value) {
		if (StringHelper.isEmpty(value)) {
			return "不允许为空";
		}
		if (hasIllegalCharacterAllowWhiteSpace(value)) {
			return "中含有特殊字符";
		}
		// A 255-char name passes and a 256-char one fails.
		return value.length() > 255 ? "字符长度不能超过255" : null;
	}

	@Override
	public String getValidatorName() {
		return NAME;
	}
}
