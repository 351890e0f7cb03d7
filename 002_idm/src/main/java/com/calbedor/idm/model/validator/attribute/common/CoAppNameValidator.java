/*
 * Accepts 2 to 80 characters that are all ASCII up to 0x7E, excluding whitespace, the listed
 * punctuation, space and underscore. Only the first failed rule is reported.
 */
package com.calbedor.idm.model.validator.attribute.common;

import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;

/**
 * 协作应用名校验: 2~80个字符, 不允许中文、全角字符及 &#39; " \ / : ; * ? &lt; &gt; | % &amp; # + 空格 下划线
 */
public class CoAppNameValidator extends AbstractAttrValidator {

	public static final String NAME = "validator_coAppName";

	@Override
	protected String check(String value) {
		if (value == null || value.length() < 2 || value.length() > 80) {
			return "须为2~80个字符";
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Any character above 0x7E fails, including Chinese. Example: "my-app.1" passes, while
			// "my_app" and "应用" fail.
			if (c > 0x7E || "'\"\\/:;*?<>|%&#+ _".indexOf(c) >= 0 || Character.isWhitespace(c)) {
				return "中含有中文、全角字符或特殊字符";
			}
		}
		return null;
	}

	@Override
	public String getValidatorName() {
		return NAME;
	}
}
