/*
 * Handles a logged-in user's request to become an application developer. The user is looked up in
 * the submitted user source, and the developer-application attributes from the form are checked
 * and copied onto the user. These are validated, together with the apply reason when auditing is
 * enabled, and any error forwards to applyCoAppDeveloper.jsp. Otherwise the request goes to the
 * audit service, and its result is stored as the message attribute.
 */
package com.calbedor.idm.view.impl;

import com.calbedor.idm.GlobalConfigMgr;
import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.model.customfield.ICustomFieldService;
import com.calbedor.idm.model.usersource.UserCreator;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.IValidateService;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.ValidateItems;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringHelper;
import com.calbedor.idm.view.IViewController;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 应用开发者 注册
 * 
 */
public class DoApplyCoAppDeveloperController implements IViewController {

	public void handleRequest(HttpServletRequest request,
			HttpServletResponse response, IdentityServer idmServer)
			throws Exception {
		String loginUser = (String) request.getAttribute("loginUserName");
		// configuration local manager
		GlobalConfigMgr configMgr = idmServer.getModelService().getGlobalConfigMgr();
		// find the current user in the given user source
		String sourceName = RequestUtil.getParameterAndTrim(request, "sourceName");
		// An empty source name falls back to the ids_internal source.
		if(UserCreator.isEmptySourceName(sourceName)) {
			sourceName = "ids_internal";
		}
		User user = idmServer.getModelService().getUserManager().findByName(loginUser, sourceName);
		ICustomFieldService customFieldService = idmServer.getModelService().getServiceContext().getCustomFieldService();
		boolean userNeedAudit = configMgr.getConfigValueAsBool("sys.coapp.3thparty.join.user_need_audit", true);
		// user input
		String applyReason = RequestUtil.getParameterAndTrim(request,
				"applyReason");//申请理由
		
		// An unknown user only sets the userNotExist message and returns without forwarding.
		if(user == null){
			request.setAttribute("message", "userNotExist");//用户不存在
			return;
		}
		
		List<CustomField> applyAttributeList = idmServer.getModelService().getServiceContext().getUserGatewayService().listAttListInApplyDeveloper();
		
		IValidateService validateService = idmServer.getModelService().getServiceContext().getValidateService();
		ValidateItems items = new ValidateItems();
		ActionMessages messages = new ActionMessages();
		if(applyAttributeList != null && applyAttributeList.size() > 0){
			for (CustomField notNullField : applyAttributeList) {
				if (notNullField == null) {
					continue;
				}
				String notNullFieldValue = RequestUtil.getParameterAndTrim(
						request, notNullField.getFieldName());
				// A field is required when it is marked not-null or developer-necessary; an empty
				// required value adds one message and skips both the property update and its
				// metadata validation.
				if (notNullField.isNotNull() || notNullField.isDeveloperNecessary()) {
					if (StringHelper.isEmpty(notNullFieldValue)) {
						messages.addActionMessage(new ActionMessage(notNullField.getFieldName(), notNullFieldValue, notNullField.getDisplayName()+"不允许为空!"));
						continue;
					}
				}
				user.setProperty(notNullField, notNullFieldValue);
				customFieldService.addValidateItemByMetaData(items,
						notNullField, notNullFieldValue, user);
			}
		}
		// The apply reason is only validated when the user_need_audit setting is on, which it is
		// if unset.
		if(userNeedAudit) {
			items.addItem(new ValidateItem("validator_base", "applyReason", "申请理由", applyReason));
		}
		ActionMessages newMessages = validateService.validate(items);
		// Required-field errors and validator errors are merged so that all of them are shown
		// together.
		messages.addActionMessages(newMessages);
		if (!messages.isEmpty()) { // 当基本验证发生错误时，直接返回
			request.setAttribute("com.calbedor.idm.action_messages",
					messages);
			request.getRequestDispatcher("applyCoAppDeveloper.jsp").forward(request,
					response);
			return;
		}
		RequestContext requestContext = RequestContext.getWebRequestContext(request);
		request.setAttribute("message", idmServer.getServiceContext().getAuditService().applyCoAppDeveloper(user, applyReason, requestContext));
	}
}
