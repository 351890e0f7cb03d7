/*
 * Rejects a user, on add or on update, when both the email and the mobile number are empty. The
 * check runs only for an application whose not-null-fields expression is non-empty, and the text
 * of that expression is not examined. A null result means the user passes, and an ActionMessage
 * reports the failure.
 */
package com.calbedor.idm.model.service.user.extravalidator;

import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.service.user.IUserExtraValidator;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * 
 * 用户Email,手机号码不能都为空的校验器.
 *
 */
public class EmailOrMobileNotNullValidator implements IUserExtraValidator {
	public static final Logger LOG = Logger.getLogger(EmailOrMobileNotNullValidator.class);
	public EmailOrMobileNotNullValidator() {}

	@Override
	public ActionMessage onValidateUpdate(User user, CoApp coApp, RequestContext reuqeContext) throws IdMException {
		// A missing user or application skips the check rather than failing it.
		if(user == null || coApp == null) return null;
		String notNullFields = coApp.getNotNullFieldsExpression();
		if(StringHelper.isEmpty(notNullFields)) return null;
		if(!StringHelper.isEmpty(user.getEmail()) || !StringHelper.isEmpty(user.getMobile())) return null;
		// The failure is reported against the email field and carries its current, empty value.
		return new ActionMessage("email", user.getEmail(), "Email地址或者手机二者必填其一");
	}

	@Override
	public ActionMessage OnValidateAdd(User user, CoApp coApp, RequestContext requestContext) throws IdMException {
		if(user == null || coApp == null) return null;
		String notNullFields = coApp.getNotNullFieldsExpression();
		if(StringHelper.isEmpty(notNullFields)) return null;
		if(!StringHelper.isEmpty(user.getEmail()) || !StringHelper.isEmpty(user.getMobile())) return null;
		return new ActionMessage("email", user.getEmail(), "Email地址或者手机二者必填其一");
	}

}
