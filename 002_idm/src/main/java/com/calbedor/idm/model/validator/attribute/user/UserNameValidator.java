/*
 * Checks a user name in order: empty, length outside 2..50, illegal characters or whitespace, then
 * reserved word. Returns the first failure's suffix or null.
 */
package com.calbedor.idm.model.validator.attribute.user;

import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.util.StringHelper;

/**
 * 用户名校验: 2~50个字符, 不含特殊字符及空白, 不能是系统保留字
 */
public class UserNameValidator extends AbstractAttrValidator {

	public static final String NAME = "validator_userName";

	@Override
	protected String check(String value) {
		if (StringHelper.isEmpty(value)) {
			return "不允许为空";
		}
		// Length is tested before characters, so a 1-char name reports the length error even if
		// its char is illegal.
		if (value.length() < 2 || value.length() > 50) {
			return "须为2~50个字符";
		}
		if (hasIllegalCharacter(value)) {
			return "中含有特殊字符或空白";
		}
		return isReservibleWord(value) ? "不能使用系统保留字" : null;
	}

	@Override
	public String getValidatorName() {
		return NAME;
	}
}
