/*
 * Checks an identity number: 15 digits pass as they are, while 18 chars must end in the weighted
 * checksum char of the first 17 digits.
 */
package com.calbedor.idm.model.validator.attribute.user;

import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.util.StringHelper;

/**
 * 居民身份证号码校验: 15位数字, 或17位数字加校验位(数字或X, 按GB 11643的校验码规则)
 */
public class CreditIDValidator extends AbstractAttrValidator {

	public static final String NAME = "validator_creditID";

	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };

	private static final String CHECK_CODES = "10X98765432";

	@Override
	protected String check(String value) {
		if (StringHelper.isEmpty(value)) {
			return "不允许为空";
		}
		if (value.matches("\\d{15}")) {
			return null;
		}
		if (!value.matches("\\d{17}[0-9Xx]")) {
			return "格式不合法";
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (value.charAt(i) - '0') * WEIGHTS[i];
		}
		// The remainder 0..10 indexes CHECK_CODES. E.g. a sum of 200 gives 200 % 11 = 2, so the
		// last char must be 'X', or 'x', which is upper-cased before comparing.
		return CHECK_CODES.charAt(sum % 11) == Character.toUpperCase(value.charAt(17)) ? null : "校验位不正确";
	}

	@Override
	public String getValidatorName() {
		return NAME;
	}
}
