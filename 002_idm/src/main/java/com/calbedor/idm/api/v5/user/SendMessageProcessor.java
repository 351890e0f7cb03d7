/*
 * Handles the sendMessage API call, which sends a notification to one user by firing a
 * NotifyEvent. process needs attributeName and attributeValue and finds the user who has that
 * value. It builds an event context for the calling application and fills it with the user, the
 * application, the user name, the current time and every request parameter. It then names that
 * user as the sole receiver and fires the event. Unlike the password processors, failures don't
 * throw: they set code 7001 or -14 on the response and return early, while success sets 0.
 */
package com.calbedor.idm.api.v5.user;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.event.EventContext;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.DateUtil;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * 通过通知事件向指定用户发送消息, 请求参数会一并加入事件中 参数说明:
 * 
 * @param attributeName
 *            :属性名,如userName 必须
 * 
 * @param attributeValue
 *            :属性值 必须
 * 
 * @param templateName
 *            :通知模板名
 * 
 */
public class SendMessageProcessor implements IAPIProcessor {
	private IDSContext idsCtx;

	private static final Logger logger = Logger
			.getLogger(SendMessageProcessor.class);

	public SendMessageProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		// **********************************1.定义参数***********************************

		String attrName = apiRequest.getParameter("attributeName", null);
		String attrValue = apiRequest.getParameter("attributeValue", null);
		String templateName = apiRequest.getParameter("templateName", null);

		// Missing parameters end the call with code 7001 and a message, without throwing.
		if (StringHelper.isEmpty(attrName)) {
			// attrName 不能为空
			apiResponse.setCode(7001);
			apiResponse
					.setDescription(idsCtx
							.getMessage("trsids.comfirm.tip_attrname_is_null"));
			return;
		}
		if (StringHelper.isEmpty(attrValue)) {
			// attrValue 不能为空
			apiResponse.setCode(7001);
			apiResponse
					.setDescription(idsCtx
							.getMessage("trsids.comfirm.tip_attrvalue_is_null"));
			return;
		}

		User user = idsCtx.getServiceContext().getUserService()
				.getUser(attrName, attrValue);

		// No user with that attribute value gives -14 with a generic not-found message.
		if (user == null) {
			apiResponse.setCode(-14);
			apiResponse.setDescription(idsCtx
					.getMessage("trsids.user.not_exist"));
			return;
		}
		String appName = apiRequest.getCoAppName();
		// The application found by the caller's name is used both to create the event context and
		// as the COAPP entry.
		CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(appName);
		EventContext eventCtx = idsCtx.getEventManager().createEventContext(
				"NotifyEvent", coApp);

		eventCtx.add("USER", user);
		eventCtx.add("COAPP", coApp);
		eventCtx.add("USERNAME", user.getUserName());
		eventCtx.add("NOWTIME", DateUtil.getCurrentDateTime());
		// templateName is passed as given, even when it is null because the parameter was absent.
		eventCtx.setTemplateName(templateName);
		// Request parameters are added after the fixed keys, so a parameter with the same name as
		// one of them, such as USERNAME, is added again with its string value.
		for (String key : apiRequest.getParameterNames()) {
			eventCtx.add(key, apiRequest.getParameter(key, ""));
		}
		// The found user is the only receiver of the event.
		eventCtx.setReceivers(new User[] { user });
		idsCtx.getEventManager().fire(eventCtx);

		apiResponse.setCode(0);
		apiResponse.setDescription(idsCtx
				.getMessage("trsids.common.succeed"));
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}

	private final static String NAME = "sendMessage";
}
