/*
 * Accepts 2 to 80 UTF-16 characters. Any ASCII character is allowed except whitespace and the
 * listed punctuation. Above 0x7E, only Han characters pass. Only the first failed rule is
 * reported.
 */
package com.calbedor.idm.model.validator.attribute.common;

import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;

/**
 * 协作应用显示名称校验: 2~80个字符, 不允许中文以外的全角字符及 &#39; " \ / : ; * ? &lt; &gt; | % &amp; # + 空格
 */
public class CoAppDisplayNameValidator extends AbstractAttrValidator {

	public static final String NAME = "validator_coAppDisplayName";

	@Override
	protected String check(String value) {
		if (value == null || value.length() < 2 || value.length() > 80) {
			return "须为2~80个字符";
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Example: "项目A1" passes because 项 and 目 are Han. "é" fails because it is above 0x7E
			// and not Han. "a/b" fails because of the slash.
			if ("'\"\\/:;*?<>|%&#+".indexOf(c) >= 0 || Character.isWhitespace(c)
					|| c > 0x7E && Character.UnicodeScript.of(c) != Character.UnicodeScript.HAN) {
				return "中含有全角字符或特殊字符";
			}
		}
		return null;
	}

	@Override
	public String getValidatorName() {
		return NAME;
	}
}
