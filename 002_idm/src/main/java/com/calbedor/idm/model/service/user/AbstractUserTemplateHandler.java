/*
 * Applies an application's user template to a User. buildUser fills empty properties with template
 * default values. validateUser turns the template rules into validation items, runs them through
 * the validation service and throws a ValidateFailException if any message comes back. Both
 * methods read the same rule map from the app's UserTemplate, keyed by field name, with per-field
 * settings such as defaultValue, validator, notNull and validator_value. Each field name is
 * resolved to a CustomField through idsContext, so setIDSContext must be called before either
 * method reaches a rule that needs a lookup. handleHistory returns the user unchanged, and
 * subclasses supply the remaining interface methods.
 */
package com.calbedor.idm.model.service.user;

import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserTemplate;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.exception.ValidateFailException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.ValidateItems;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * <b>Description</b>
 * <br>处理模板的服务
 *
 */
public abstract class AbstractUserTemplateHandler implements IUserTemplateHandler {

	/**
	 * 全局IDS上下文
	 */
	protected IDSContext idsContext;

	private static Logger logger = Logger.getLogger(AbstractUserTemplateHandler.class);

	/**
	 * @see com.calbedor.idm.model.service.user.IUserTemplateHandler#setIDSContext(com.calbedor.idm.model.IDSContext)
	 */
	@Override
	public final void setIDSContext(IDSContext idsContext) {
		// This is the only place idsContext is set, and the method is final, so subclasses cannot
		// change how the context is injected.
		this.idsContext = idsContext;
	}

	/**
	 * @see com.calbedor.idm.model.service.user.IUserTemplateHandler#buildUser(com.calbedor.idm.data.bo.User, com.calbedor.idm.data.bo.CoApp)
	 */
	@Override
	public User buildUser(User user, CoApp coApp) throws IdMException {
		// A null user or app is not treated as an error: the method logs it and returns the input
		// as it is, which is null when user was null.
		if (user == null || coApp == null) {
			// 记录日志
			logger.warn("user [" + user + "] or coApp [" + coApp + "] is null, return.");
			return user;
		}
		// 获取模板
		UserTemplate userTemplate = coApp.getUserTemplate();
		if (userTemplate == null) {
			// 记录日志
			logger.warn("user [" + user + "] ,coApp [" + coApp + "] , userTemplate [" + userTemplate + "] is null , return.");
			return user;
		}
		// 获取属性规则
		Map<String, Map<String, String>> userTemplateRule = userTemplate.getUserPropertiesRule();
		if (userTemplateRule == null) {
			// 记录日志
			logger.warn("user [" + user + "] , coApp [" + coApp + "] , userTemplateRule [" + userTemplateRule + "] is null, return.");
			return user;
		}
		// Example: the rule {"email": {"defaultValue": "none"}} sets email to "none" on a user
		// whose email is empty, while a user who already has an email keeps it. Rules without a
		// defaultValue are skipped before any metadata lookup.
		for (String fieldName : userTemplateRule.keySet()) {
			Map<String, String> fieldRule = userTemplateRule.get(fieldName);
			String defaultValue = fieldRule.get("defaultValue");
			if (StringHelper.isEmpty(defaultValue)) {
				continue;
			}
			// 获取用户属性
			CustomField customField = idsContext.getCustomFieldMetaDataManager().findMetaDataByName(User.class, fieldName);
			String userAttribute = user.getProperty(customField);
			// Only empty properties are filled, so an explicit value is never overwritten. The
			// user is changed in place and the same object is returned.
			if (StringHelper.isEmpty(userAttribute)) {
				user.setProperty(customField, defaultValue);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("return user [" + user + "]");
		}
		return user;
	}

	/**
	 * @throws IdMException 
	 * @see com.calbedor.idm.model.service.user.IUserTemplateHandler#validateUser(com.calbedor.idm.data.bo.User, com.calbedor.idm.data.bo.CoApp)
	 */
	@Override
	public void validateUser(User user, CoApp coApp) throws IdMException {
		// Missing input, template or rules end validation quietly without throwing, so the user
		// passes unchecked.
		if (user == null || coApp == null) {
			// 记录日志
			logger.warn("user [" + user + "] or coApp [" + coApp + "] is null, return.");
			return;
		}
		// 获取模板
		UserTemplate userTemplate = coApp.getUserTemplate();
		if (userTemplate == null) {
			// 记录日志
			logger.warn("user [" + user + "] ,coApp [" + coApp + "] , userTemplate [" + userTemplate + "] is null , return.");
			return;
		}
		// 获取属性规则
		Map<String, Map<String, String>> userTemplateRule = userTemplate.getUserPropertiesRule();
		if (userTemplateRule == null) {
			// 记录日志
			logger.warn("user [" + user + "] , coApp [" + coApp + "] , userTemplateRule [" + userTemplateRule + "] is null, return.");
			return;
		}
		// Items from all fields are collected first and validated in a single call, so every
		// failing field is reported together in one exception.
		ValidateItems items = new ValidateItems();
		ActionMessages messages = new ActionMessages();
		for (String fieldName : userTemplateRule.keySet()) {
			Map<String, String> fieldRule = userTemplateRule.get(fieldName);
			String validator = fieldRule.get("validator");
			String notNull = fieldRule.get("notNull");
			// A field is skipped when it has no real validator (empty or "not") and notNull is not
			// "true". For example, {"validator": "not", "notNull": "false"} adds nothing.
			if ((StringHelper.isEmpty(validator) || "not".equals(validator))
				&& !"true".equals(notNull)) {
				continue;
			}
			// 获取用户属性
			CustomField customField = idsContext.getCustomFieldMetaDataManager().findMetaDataByName(User.class, fieldName);
			String userAttribute = user.getProperty(customField);
			// 校验非空
			if ("true".equals(notNull)) {
				items.addItem(new ValidateItem("validator_notNull", fieldName, customField.getDisplayName(), userAttribute));
			}
			// The custom-regex case needs validator_value, which goes into the longer ValidateItem
			// constructor. Without it the field gets no regex item, although a notNull item added
			// above still stands.
			if ("validator_regex_custom".equals(validator)) {
				String validator_value = fieldRule.get("validator_value");
				if (StringHelper.isEmpty(validator_value)) {
					continue;
				}
				items.addItem(new ValidateItem(validator, fieldName, customField.getDisplayName(), userAttribute, null, null, validator_value, null,
					null, false));
				continue;
			}
			// This is reached when notNull is "true" but there is no real validator, so only the
			// not-null item is kept for this field.
			if (StringHelper.isEmpty(validator) || "not".equals(validator)) {
				continue;
			}
			items.addItem(new ValidateItem(validator, fieldName, customField.getDisplayName(), userAttribute));
		}
		// If the service throws, the error is only logged and messages keeps the instance created
		// above, so the check below sees no results from this call.
		try {
			messages = idsContext.getServiceContext().getValidateService().validate(items);
		} catch (Exception e) {
			// 暂时不考虑抛出异常
			logger.error("get error while validate user attribute, user[" + user + "]: ", e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("after validate user, messages [" + messages + "], validateItems [" + items + "], user [" + user + "]");
		}
		// Any returned message becomes a ValidateFailException carrying both the combined message
		// text and the message set.
		if (!messages.isEmpty()) {
			throw new ValidateFailException(7001, messages.getMessageString(), messages);
		}
	}

	/**
	 * @see com.calbedor.idm.model.service.user.IUserTemplateHandler#handleHistory(com.calbedor.idm.data.bo.User, com.calbedor.idm.data.bo.CoApp)
	 */
	@Override
	public User handleHistory(User user, CoApp coApp) throws IdMException {
		// By default no history handling is done, and the same user object is returned.
		return user;
	}
}
