/*
 * Handles the sendVerifyCode API call, which generates a verification code for a user attribute
 * and sends it through a NotifyEvent, using the send type configured on that attribute. process
 * checks the attribute name and value, loads the attribute's metadata and requires it to have a
 * send type and the need-activate flag. It then resolves the user by id, or by name and source, or
 * else builds a new User named after the value. The value is set on that user and validated, the
 * user is filled from the application's template, and a confirm record is created without a given
 * code. The record's code and times go into the event. Failures set code 7001, -14, -115 or -6 and
 * return, while success sets 0.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.Confirm;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.event.EventContext;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * 生成验证码并通过通知事件发送给用户, 发送方式取自属性的配置 参数说明:
 * 
 * @param attributeName
 *            :属性名,如userName
 * @param attributeValue
 *            :属性值
 * @param retriedTime
 *            :最大重试次数, 默认为 3
 * @param templateName
 *            :通知模板名
 * @param confirmType
 *            :确认类型, 默认为 999
 * @param userId
 *            :用户id
 * @param userName
 *            :用户名
 * @param sourceName
 *            :用户来源
 * 
 */
public class SendVerifyCodeProcessor implements IAPIProcessor {

	private IDSContext idsCtx;

	private static final Logger logger = Logger
			.getLogger(SendVerifyCodeProcessor.class);

	public SendVerifyCodeProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		// **********************************1.定义参数***********************************
		String attrName = apiRequest.getParameter("attributeName", null);
		String attrValue = apiRequest.getParameter("attributeValue", null);
		String templateName = apiRequest.getParameter("templateName", null);
		// 重试次数, 默认为 3.
		int maxRetriedTime = apiRequest.getParameterAsInt("retriedTime", 3);
		int confirmType = apiRequest.getParameterAsInt("confirmType",
				999);

		// A userId of 0, the default, means no id was given, and the id lookup is skipped.
		int userId = apiRequest.getParameterAsInt("userId", 0);
		String userName = apiRequest.getParameter("userName", null);

		if (StringHelper.isEmpty(attrName)) {
			apiResponse.setCode(7001);
			apiResponse
					.setDescription(idsCtx
							.getMessage("trsids.comfirm.tip_attrname_is_null"));
			return;
		}
		if (StringHelper.isEmpty(attrValue)) {
			apiResponse.setCode(7001);
			apiResponse
					.setDescription(idsCtx
							.getMessage("trsids.comfirm.tip_attrvalue_is_null"));
			return;
		}

		CustomField field = idsCtx.getCustomFieldMetaDataManager()
				.findMetaDataByName(User.class, attrName);

		// No metadata for this attribute name on User gives -14, the same code the other
		// processors use for a missing user.
		if (field == null) {
			apiResponse.setCode(-14);
			apiResponse
					.setDescription(idsCtx
							.getMessage(
									"trsids.user.verifycode.metadata_is_inexistence",
									attrName));
			return;
		}

		// Both a send type and the need-activate flag are required. A field with a send type but
		// no activation, or the reverse, gives -115.
		if (StringHelper.isEmpty(field.getSendType())
				|| !field.isNeedActivate()) {
			apiResponse.setCode(-115);
			apiResponse
					.setDescription(idsCtx
							.getMessage("trsids.user.verifycode.config_error"));
			return;
		}

		// Users are resolved in order: by id first, then by userName and sourceName, where
		// sourceName may be null. If neither finds one, a new User whose user name is the
		// attribute value is built, e.g. attributeValue=v with no id or name gives a User named v.
		User user = null;
		if (userId != 0) {
			user = idsCtx.getUserManager().findById(userId);
		}
		if (user == null && !StringHelper.isEmpty(userName)) {
			String sourceName = apiRequest.getParameter("sourceName", null);
			user = idsCtx.getUserManager().findByName(userName, sourceName);
		}
		if (user == null) {
			user = new User();
			user.setUserName(attrValue);
		}
		// The client IP and the attribute value are set on whichever user was resolved, so the
		// validation below runs against a user already carrying the value.
		user.setRegIP(apiRequest.getClientIP());
		user.setProperty(field, attrValue);

		ActionMessages errors = idsCtx.getServiceContext()
				.getCustomFieldService()
				.validate(User.class, attrName, attrValue, user);
		// Any validation message ends the call with -6 before a confirm record is created or
		// anything is sent.
		if (!errors.isEmpty()) {
			apiResponse.setCode(-6);
			apiResponse.setDescription(errors.getMessageString());
			return;
		}

		String appName = apiRequest.getCoAppName();
		CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(appName);

		// The template service's result replaces the user, and the confirm record and event below
		// use that returned user.
		user = idsCtx.getServiceContext().getUserTemplateService()
				.templateUser(user, coApp);

		// An empty string is passed as the code, and the code that is sent is read back from the
		// returned confirm; recordVerifyCode, by contrast, stores a code supplied by the caller.
		Confirm confirm = idsCtx.getConfirmManager().createConfirm(user,
				attrName, attrValue, confirmType, "", maxRetriedTime);

		EventContext eventCtx = idsCtx.getEventManager().createEventContext(
				"NotifyEvent", coApp);

		eventCtx.add("USER", user);
		eventCtx.add("COAPP", coApp);
		eventCtx.add("USERNAME", user.getUserName());
		eventCtx.add("ATTRNAME", attrName);
		eventCtx.add("ATTRDISPLAYNAME", field.getDisplayName());
		eventCtx.add("ACTIVECODE", confirm.getCode());
		// The same code is stored under both ACTIVECODE and VERIFYCODE, so a template can use
		// either key.
		eventCtx.add("VERIFYCODE", confirm.getCode());
		// Created and expiry times are formatted as yyyy-MM-dd HH:mm:ss before they are added.
		eventCtx.add("CREATEDTIME", DateUtil.DateToString(
				confirm.getCreatedTime(), "yyyy-MM-dd HH:mm:ss"));
		eventCtx.add("EXPIREDTIME", DateUtil.DateToString(
				confirm.getExpiryTime(), "yyyy-MM-dd HH:mm:ss"));
		eventCtx.add("NOWTIME", DateUtil.getCurrentDateTime());
		// setTemplateName is called only when a template name was given.
		if (!StringHelper.isEmpty(templateName)) {
			eventCtx.setTemplateName(templateName);
		}
		// The delivery channel comes from the attribute's metadata, not from the request.
		eventCtx.setSendType(field.getSendType());

		eventCtx.setReceivers(new User[] { user });
		idsCtx.getEventManager().fire(eventCtx);

		apiResponse.setCode(0);
		apiResponse.setDescription(idsCtx
				.getMessage(MSG_KEY_USER_VERIFYCODE_SEND_OK));
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

	private final static String NAME = "sendVerifyCode";
	/**
	 * Message key for the success description.
	 */
	private final static String MSG_KEY_USER_VERIFYCODE_SEND_OK = "trsids.user.verifycode.send_ok";
}
