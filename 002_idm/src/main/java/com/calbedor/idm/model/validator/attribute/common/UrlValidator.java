/*
 * Requires a non-empty value that UrlUtil accepts as an http(s) URL and that hasIllegalCharacter
 * does not flag; failing either test gives the same format suffix.
 */
package com.calbedor.idm.model.validator.attribute.common;

import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.UrlUtil;

/**
 * http(s)地址校验
 */
public class UrlValidator extends AbstractAttrValidator {

	public static final String NAME = "validator_url";

	@Override
	protected String check(String value) {
		if (StringHelper.isEmpty(value)) {
			return "不允许为空";
		}
		return UrlUtil.isValidHttpUrl(value) && !hasIllegalCharacter(value) ? null : "格式不合法";
	}

	@Override
	public String getValidatorName() {
		return NAME;
	}
}
