/*
 * One form value to validate, with settings fixed at construction: the validator name, key,
 * display name and value, plus optional context. The optional context is a user, any object, a
 * regex with its message, a custom field, a flag for checking empty values and the other form
 * values. The shorter constructors chain to the full one, passing null for the optional parts and
 * false for verifyNull.
 */
package com.calbedor.idm.model.validator;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.User;

import java.util.HashMap;
import java.util.Map;

/**
 * 一个待校验的表单项: 验证器名称, 表单项名称、显示名和值, 以及验证器可能用到的对象.
 */
public class ValidateItem {

	/**
	 * Key into FormValidateService's map. An unknown name falls back to the base validator.
	 */
	private final String validatorName;
	private final String itemKey;
	/**
	 * Base validation puts this at the front of every error message it builds.
	 */
	private final String itemDisName;
	private final String itemValue;
	private final User user;
	private final Object object;
	/** 该项自带的正则规则, 如用户模板中validator_regex_custom的validator_value */
	private final String regex;
	/** 不符合regex时的提示, 为空时用"显示名+格式不合法" */
	private final String regexMessage;
	private final CustomField customField;
	/** 是否校验为空 */
	private final boolean verifyNull;
	/** 同一表单的其它值, 供需要多项的验证器使用 */
	private final Map<String, Object> itemValues;

	public ValidateItem(String validatorName, String itemKey, String itemDisName, String itemValue) {
		this(validatorName, itemKey, itemDisName, itemValue, null);
	}

	public ValidateItem(String validatorName, String itemKey, String itemDisName, String itemValue, User user) {
		this(validatorName, itemKey, itemDisName, itemValue, user, null, null, null, null, false);
	}

	public ValidateItem(String validatorName, String itemKey, String itemDisName, String itemValue, User user,
			Object object, String regex, String regexMessage, CustomField customField, boolean verifyNull) {
		this(validatorName, itemKey, itemDisName, itemValue, user, object, regex, regexMessage, customField,
				verifyNull, null);
	}

	public ValidateItem(String validatorName, String itemKey, String itemDisName, String itemValue, User user,
			Object object, String regex, String regexMessage, CustomField customField, boolean verifyNull,
			Map<String, Object> itemValues) {
		this.validatorName = validatorName;
		this.itemKey = itemKey;
		this.itemDisName = itemDisName;
		this.itemValue = itemValue;
		this.user = user;
		this.object = object;
		this.regex = regex;
		this.regexMessage = regexMessage;
		this.customField = customField;
		this.verifyNull = verifyNull;
		// A null map becomes a new empty HashMap, so validators can call get without a null check.
		// A map that is passed in is kept by reference, so later changes by the caller show here.
		this.itemValues = itemValues == null ? new HashMap<String, Object>() : itemValues;
	}

	public String getValidatorName() {
		return validatorName;
	}

	public String getItemKey() {
		return itemKey;
	}

	public String getItemDisName() {
		return itemDisName;
	}

	public String getItemValue() {
		return itemValue;
	}

	public User getUser() {
		return user;
	}

	public Object getObject() {
		return object;
	}

	public String getRegex() {
		return regex;
	}

	public String getRegexMessage() {
		return regexMessage;
	}

	public CustomField getCustomField() {
		return customField;
	}

	public boolean isVerifyNull() {
		return verifyNull;
	}

	public Map<String, Object> getItemValues() {
		return itemValues;
	}

	public String toString() {
		return validatorName + ":" + itemKey + "=" + itemValue;
	}
}
