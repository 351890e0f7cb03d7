/*
 * Declares message lookup by key, with an optional locale and format parameters.
 */
package com.calbedor.idm.model.i18n;

import java.util.Locale;

public interface II18NMessageFormattor {
	String getMessage(String key, Object... params);
	String getMessage(String key, Locale locale);
	String getMessage(String key, Locale locale, Object... params);
}
