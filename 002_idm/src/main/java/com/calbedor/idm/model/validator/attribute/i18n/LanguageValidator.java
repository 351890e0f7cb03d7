/*
 * Checks that a value names one of the JVM's available locales. validate hands the item's key,
 * display name and value to validateLanguage, and wraps any resulting message in a fresh
 * ActionMessages.
 */
package com.calbedor.idm.model.validator.attribute.i18n;

import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;

import java.util.Locale;

public class LanguageValidator extends AbstractAttrValidator {

	public static final String NAME = "validator_language";

	@Override
	public ActionMessages validate(ValidateItem item) {
		ActionMessages msgs = new ActionMessages();
		String language = item.getItemValue();
		ActionMessage msg = validateLanguage(item.getItemKey(),
				item.getItemDisName(), language);
		if (null == msg) {
			return msgs;
		}
		msgs.addActionMessage(msg);

		return msgs;
	}

	private ActionMessage validateLanguage(String attrName,
			String attrDisplayName, String attr) {

		String msg = "";
		// Each call scans every available locale, and returns at the first match.
		Locale locales[] = Locale.getAvailableLocales();
		for (Locale locale : locales) {
			// Compares against Locale.toString(), so "zh_CN" matches but "zh-CN" does not; a null
			// value never matches and is reported as "[null]".
			if (locale.toString().equals(attr)) {
				return null;
			}
		}

		msg = new StringBuilder(String.valueOf(attrDisplayName)).append("[").append(attr)
				.append("]").append(idsCtx.getMessage("trsids.common.not_available"))
				.toString();
		return new ActionMessage(attrName, attr, msg);
	}

	@Override
	public String getValidatorName() {
		return NAME;
	}
}
