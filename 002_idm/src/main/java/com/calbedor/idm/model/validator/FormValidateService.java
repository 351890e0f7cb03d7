/*
 * Creates one instance of each attribute validator, gives each the shared context and indexes it
 * by its own name. validate walks the items in order, finds each item's validator by name and
 * merges the messages it returns into one result. A name with no registered validator falls back
 * to an anonymous subclass. That subclass only runs the base class's regex check, and its default
 * check always passes.
 */
package com.calbedor.idm.model.validator;

import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.validator.attribute.AbstractAttrValidator;
import com.calbedor.idm.model.validator.attribute.I18NProxyValidator;
import com.calbedor.idm.model.validator.attribute.common.BaseAttrValidator;
import com.calbedor.idm.model.validator.attribute.common.BaseAttrValidatorAllowWhiteSpace;
import com.calbedor.idm.model.validator.attribute.common.CoAppDisplayNameValidator;
import com.calbedor.idm.model.validator.attribute.common.CoAppNameValidator;
import com.calbedor.idm.model.validator.attribute.common.CronExpressionValidator;
import com.calbedor.idm.model.validator.attribute.common.DisplayOrderValidator;
import com.calbedor.idm.model.validator.attribute.common.EmailAttrValidator;
import com.calbedor.idm.model.validator.attribute.common.GroupEmailValidator;
import com.calbedor.idm.model.validator.attribute.common.GroupNameValidator;
import com.calbedor.idm.model.validator.attribute.common.LooseAttrValidator;
import com.calbedor.idm.model.validator.attribute.common.NonnegativeIntegerValidator;
import com.calbedor.idm.model.validator.attribute.common.NotNullAndChineseValidator;
import com.calbedor.idm.model.validator.attribute.common.NotNullValidator;
import com.calbedor.idm.model.validator.attribute.common.NullableValidator;
import com.calbedor.idm.model.validator.attribute.common.PhoneValidator;
import com.calbedor.idm.model.validator.attribute.common.PositiveNumAttrValidator;
import com.calbedor.idm.model.validator.attribute.common.RegexCustomValidator;
import com.calbedor.idm.model.validator.attribute.common.RegexPatternValidator;
import com.calbedor.idm.model.validator.attribute.common.TimeValidator;
import com.calbedor.idm.model.validator.attribute.common.UrlValidator;
import com.calbedor.idm.model.validator.attribute.customfield.FieldLengthValidator;
import com.calbedor.idm.model.validator.attribute.customfield.FieldValueExistValidator;
import com.calbedor.idm.model.validator.attribute.i18n.LanguageValidator;
import com.calbedor.idm.model.validator.attribute.system.DBAttrNameValidator;
import com.calbedor.idm.model.validator.attribute.system.StatisticRuleNameValidator;
import com.calbedor.idm.model.validator.attribute.system.VerifyCodeImageValidator;
import com.calbedor.idm.model.validator.attribute.user.CreditIDValidator;
import com.calbedor.idm.model.validator.attribute.user.PasswordValidator;
import com.calbedor.idm.model.validator.attribute.user.TrueNameValidator;
import com.calbedor.idm.model.validator.attribute.user.UserNameValidator;
import com.calbedor.idm.model.validator.attribute.user.UserOrderValidator;
import com.calbedor.idm.model.validator.attribute.user.UserRealnameValidator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 表单校验服务, 也是验证器管理器(IDSContext.getValidatorMgr()): 按名称持有各属性验证器,
 * 每个表单项交给其名称所指的验证器校验.
 */
public class FormValidateService implements IValidateService {

	private static final Logger logger = Logger.getLogger(FormValidateService.class);

	/**
	 * Keyed by each validator's getValidatorName.
	 */
	private final Map<String, AbstractAttrValidator> validators = new HashMap<String, AbstractAttrValidator>();

	/** 没有所指验证器的项只做基类的校验 */
	private final AbstractAttrValidator baseValidator = new AbstractAttrValidator() {
		// Returns null and is never put in the map, so it is reached only through the fallback in
		// getValidator. It gets no context, which the base checks do not use.
		@Override
		public String getValidatorName() {
			return null;
		}
	};

	public FormValidateService(IDSContext idsCtx) {
		// If two validators reported the same name, the later one in this array would replace the
		// earlier in the map.
		AbstractAttrValidator[] all = { new I18NProxyValidator(), new BaseAttrValidatorAllowWhiteSpace(),
				new CronExpressionValidator(), new DisplayOrderValidator(), new EmailAttrValidator(),
				new LooseAttrValidator(), new NonnegativeIntegerValidator(), new NullableValidator(),
				new PositiveNumAttrValidator(), new RegexPatternValidator(), new TimeValidator(),
				new FieldLengthValidator(), new FieldValueExistValidator(), new LanguageValidator(),
				new DBAttrNameValidator(), new StatisticRuleNameValidator(), new VerifyCodeImageValidator(idsCtx),
				new UserOrderValidator(idsCtx), new UserRealnameValidator(), new BaseAttrValidator(),
				new CoAppDisplayNameValidator(), new CoAppNameValidator(), new GroupEmailValidator(),
				new GroupNameValidator(), new NotNullAndChineseValidator(), new NotNullValidator(), new PhoneValidator(),
				new RegexCustomValidator(), new UrlValidator(), new CreditIDValidator(), new PasswordValidator(),
				new TrueNameValidator(), new UserNameValidator() };
		for (AbstractAttrValidator validator : all) {
			// The context is set before any validation, since checks such as BaseAttrValidator's
			// read messages from idsCtx.
			validator.setIDSContext(idsCtx);
			validators.put(validator.getValidatorName(), validator);
		}
	}

	public AbstractAttrValidator getValidator(String validatorName) {
		AbstractAttrValidator validator = validators.get(validatorName);
		if (validator == null) {
			// Warns once for every item that names an unknown validator, then applies only the
			// item's own regex rule.
			logger.warn("no validator named [" + validatorName + "], only the item's own rule is checked.");
			return baseValidator;
		}
		return validator;
	}

	@Override
	public ActionMessages validate(ValidateItems items) {
		ActionMessages messages = new ActionMessages();
		// Items are visited in insertion order, so the messages come out in the same order.
		for (Iterator<ValidateItem> it = items.iterator(); it.hasNext();) {
			ValidateItem item = it.next();
			// UserOrderValidator对新建用户返回null
			messages.addActionMessages(getValidator(item.getValidatorName()).validate(item));
		}
		return messages;
	}
}
