/*
 * Pairs a stored value with its display text. The two-argument constructor passes both through
 * StringHelper.avoidNull.
 */
package com.calbedor.idm.common;

import com.calbedor.dev4.jdk16.utils.StringHelper;

public class PropertyValuePair {

	private String value;
	private String valueDisplay;

	public PropertyValuePair(String value, String valueDisplay) {
		this.value = StringHelper.avoidNull(value);
		this.valueDisplay = StringHelper.avoidNull(valueDisplay);
	}

	/**
	 * Sets neither field, so both getters return null for objects built this way.
	 */
	public PropertyValuePair(String configuratedDefaultValue) {
	}

	public static PropertyValuePair[] fromOptionValues(
			String configuratedOptionValues) {
		// Returns null for every input string.
		return null;
	}

	public String getValue() {
		return value;
	}

	public String getValueDisplay() {
		return valueDisplay;
	}
}
