/*
 * Rejects an empty value, and any value holding a char whose Unicode script is Han, returning the
 * first failing suffix or null.
 */
package com.calbedor.idm.model.validator.attribute.common;

import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.util.StringHelper;

/**
 * 非空且不含中文(如英文名称、类路径)
 */
public class NotNullAndChineseValidator extends AbstractAttrValidator {

	public static final String NAME = "validator_notNullAndChinese";

	@Override
	protected String check(String value) {
		if (StringHelper.isEmpty(value)) {
			return "不允许为空";
		}
		for (int i = 0; i < value.length(); i++) {
			// Each UTF-16 char is tested on its own and the scan stops at the first Han char; e.g.
			// "abc中" fails at index 3.
			if (Character.UnicodeScript.of(value.charAt(i)) == Character.UnicodeScript.HAN) {
				return "不允许含有中文";
			}
		}
		return null;
	}

	@Override
	public String getValidatorName() {
		return NAME;
	}
}
