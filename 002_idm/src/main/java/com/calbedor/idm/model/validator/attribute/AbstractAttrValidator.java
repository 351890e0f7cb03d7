/*
 * Base class for attribute validators. validate first applies the item's own regex, then calls the
 * subclass hook check and turns a non-null result into a message that starts with the display
 * name. One item can therefore yield two messages. The protected helpers give subclasses shared
 * tests for characters, reserved words and field length.
 */
package com.calbedor.idm.model.validator.attribute;

import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.system.Const;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.util.StringValidator;

import java.util.regex.Pattern;

/**
 * 属性验证器的基类. 基类只校验表单项自带的正则规则, 子类在其后加上各自的校验.
 */
public abstract class AbstractAttrValidator {

	/** 自定义属性按字符串保存时的列长度 */
	private static final int FIELD_LENGTH = 255;

	/**
	 * Set by FormValidateService after construction. Subclass checks that use it would fail on an
	 * instance that never received it.
	 */
	protected IDSContext idsCtx;

	public void setIDSContext(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	/** 验证器的名称, 即ValidateItem和CustomField.getValidatorType()所指的名称 */
	public abstract String getValidatorName();

	public ActionMessages validate(ValidateItem item) {
		ActionMessages messages = new ActionMessages();
		String value = item.getItemValue();
		// Skipped when either the regex or the value is empty. Pattern.matches needs the whole
		// value to match: "[0-9]+" rejects "12a".
		if (StringHelper.isNotEmpty(item.getRegex()) && StringHelper.isNotEmpty(value)
				&& !Pattern.matches(item.getRegex(), value)) {
			messages.addActionMessage(new ActionMessage(item.getItemKey(), value, StringHelper.avoidEmpty(
					item.getRegexMessage(), item.getItemDisName() + "格式不合法")));
		}
		// check runs even for a null or empty value, so each subclass decides how to treat an
		// empty value.
		String error = check(value);
		if (error != null) {
			// Example: display name "Email" with a check result of "格式不合法" gives "Email格式不合法".
			messages.addActionMessage(new ActionMessage(item.getItemKey(), value, item.getItemDisName() + error));
		}
		return messages;
	}

	/** 子类的简单规则: 不合法时返回接在显示名之后的提示, 合法时返回null */
	protected String check(String value) {
		return null;
	}

	/** 含有特殊字符或空白字符 */
	protected boolean hasIllegalCharacter(String itemValue) {
		// Tests special characters first, then whitespace. A null value has neither and returns
		// false.
		if (hasIllegalCharacterAllowWhiteSpace(itemValue)) {
			return true;
		}
		for (int i = 0; itemValue != null && i < itemValue.length(); i++) {
			if (Character.isWhitespace(itemValue.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/** 含有特殊字符 &lt; &gt; ' " \ ; */
	protected boolean hasIllegalCharacterAllowWhiteSpace(String itemValue) {
		// The Integer.MAX_VALUE limit means only the characters are tested, not the length.
		return itemValue != null && !StringValidator.basicValidateAllowEmpty(itemValue, Integer.MAX_VALUE);
	}

	/** 宽松校验: 只不允许 &lt; &gt; */
	protected boolean hasLooseIllegalCharacter(String itemValue) {
		// Unlike the stricter tests, this one allows quotes, backslashes, semicolons and
		// whitespace.
		return itemValue != null && (itemValue.indexOf('<') >= 0 || itemValue.indexOf('>') >= 0);
	}

	/** 是否系统保留字(不区分大小写) */
	protected boolean isReservibleWord(String itemValue) {
		// A null value matches no word, since equalsIgnoreCase(null) is false.
		for (String word : Const.RESERVER_USERNAMES) {
			if (word.equalsIgnoreCase(itemValue)) {
				return true;
			}
		}
		return false;
	}

	/** 非text类型的自定义属性值不能超过列长度 */
	protected ActionMessage validateFieldLength(String itemKey, String itemDisName, String attrName, String value,
			CustomField customField) {
		// A value passes when it is null, at most 255 characters long, or belongs to a "text"
		// field (case-insensitive). For example, a 256-character value in a non-text field fails.
		if (value == null || value.length() <= FIELD_LENGTH
				|| customField != null && "text".equalsIgnoreCase(customField.getDataType())) {
			return null;
		}
		return new ActionMessage(itemKey, value, itemDisName + "字符长度不能超过" + FIELD_LENGTH);
	}

	/** 表单中该属性的提示 */
	public String getWarnHintHtml(CustomField customField) {
		// Fields marked not-null get the non-empty hint. Every other field, including a null
		// field, gets an empty string.
		return isNotNull(customField) ? "不允许为空，" : "";
	}

	public boolean isNotNull(CustomField customField) {
		return customField != null && customField.isNotNull();
	}
}
