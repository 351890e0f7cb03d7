/*
 * Handles the form that creates a notification sender. It reads and trims the fields, validates
 * them through the validate service, checks lengths, the uniqueness of the name and that the class
 * exists and implements INotificationSender. The class is then instantiated so it can build and
 * check its own configuration from the request. Any error forwards back to addSender.jsp with the
 * messages. On success, the sender is stored with its identity and its JSON configuration, and an
 * audit entry is logged.
 */
package com.calbedor.idm.view.impl;

import com.calbedor.dev4.jdk16.utils.ClassUtil;
import com.calbedor.idm.IdentityServer;
import com.calbedor.idm.data.bo.NotificationSender;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.notification.INotificationSender;
import com.calbedor.idm.model.notification.ISenderManager;
import com.calbedor.idm.model.notification.NotifyConst;
import com.calbedor.idm.model.validator.ActionMessage;
import com.calbedor.idm.model.validator.ActionMessages;
import com.calbedor.idm.model.validator.IValidateService;
import com.calbedor.idm.model.validator.ValidateItem;
import com.calbedor.idm.model.validator.ValidateItems;
import com.calbedor.idm.util.JSONUtil;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.RequestUtil;
import com.calbedor.idm.util.StringValidator;
import com.calbedor.idm.view.IViewController;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.util.StringHelper;

public class DoAddSenderController implements IViewController {
	private static final Logger logger = Logger.getLogger(DoAddSenderController.class);
	public void handleRequest(HttpServletRequest request,
			                  HttpServletResponse response,
			                  IdentityServer idmServer) throws Exception {
		// These two request attributes are used only for the audit log entry at the end.
		String loginUserName = (String)request.getAttribute("loginUserName");
		String ssoSessionId =(String)request.getAttribute("ssoSessionId");
		ISenderManager senderManager = idmServer.getModelService().getNotificationServer().getSenderManager();
		String senderName = RequestUtil.getParameterAndTrim(request, "senderName");
		String senderDisplayName = RequestUtil.getParameterAndTrim(request, "senderDisplayName");
		String description = RequestUtil.getParameterAndTrim(request, "description");
		String senderClass = RequestUtil.getParameterAndTrim(request, "senderClass");
		String senderClassByInput = RequestUtil.getParameterAndTrim(request, "senderClassByInput");
		// Choosing "input" lets the typed class path replace the selected one, but only when
		// something was typed.
		if("input".equals(senderClass) && StringHelper.isNotEmpty(senderClassByInput))
			senderClass = senderClassByInput;
		IValidateService validateService = idmServer.getModelService().getServiceContext().getValidateService();
		ValidateItems items = new ValidateItems();
		ActionMessages messages = new ActionMessages();
		items.addItem(new ValidateItem("validator_notNullAndChinese","senderName","英文名称",senderName));
		// The class is reported under the senderClassByInput field, so its errors show beside the
		// typed-path box.
		items.addItem(new ValidateItem("validator_notNullAndChinese","senderClassByInput","发送器路径",senderClass));
		items.addItem(new ValidateItem("validator_base","senderDisplayName","显示名称",senderDisplayName));
		// Replaces the empty messages object with the validation result; every later check adds to
		// this one.
		messages = validateService.validate(items);
		if(!StringValidator.basicValidate(senderDisplayName, 1, 255)){
			messages.addActionMessage(new ActionMessage("senderDisplayName",senderDisplayName,"显示名称长度必须介于 1~255 字符之间"));
		}
		if(!StringValidator.basicValidate(senderClass, 1, 255)){
			messages.addActionMessage(new ActionMessage("senderClassByInput",senderClass, "发送器路径长度必须介于 1~255 字符之间"));	
		}
		// Description may be empty (minimum length 0), unlike the display name and class.
		if(!StringValidator.basicValidate(description, 0, 50)){
			messages.addActionMessage(new ActionMessage("description",description, "描述信息长度必须小于50"));
		}
		if(senderManager.findSender(senderName)!= null){
			messages.addActionMessage(new ActionMessage("senderName",senderName, "英文名称已存在"));			
		}
		// 确认发送器类是否有效
		boolean senderClassValid = false;
		try {
			Class<?> senderClazz = ClassUtil.getClassByName(senderClass);
			if(senderClazz == null){
				messages.addActionMessage(new ActionMessage("senderClassByInput",senderClass, "发送器路径不存在"));
			} else if(!INotificationSender.class.isAssignableFrom(senderClazz)){
				messages.addActionMessage(new ActionMessage("senderClassByInput",senderClass, "发送器路径不是有效的消息发送器"));
			} else {
				// Only here does the class count as valid. Both other branches add a message, so a
				// false flag always means messages is non-empty.
				senderClassValid = true;
			}
		} catch (Throwable e) {
			messages.addActionMessage(new ActionMessage("senderClassByInput",senderClass, "发送器路径不存在"));
			// A message was added on the line above, so this check always passes and the request
			// forwards at once.
			if(!messages.isEmpty()){
				// 异常返回
				request.setAttribute("com.calbedor.idm.action_messages", messages);
				request.getRequestDispatcher("addSender.jsp?senderName="+senderName+"&forward=true&senderClass="+senderClass).forward(request, response);
				return;
			}
		}
		
		//按照传递过来的发送器相关属性创建属性对象
		NotificationSender notificationSender = new NotificationSender();
		notificationSender.setName(senderName);
		notificationSender.setDisplayName(senderDisplayName);
		notificationSender.setDescription(description);
		notificationSender.setSenderClass(senderClass);
		notificationSender.setStatus(NotifyConst.SENDER_STATUS_ENABLE);
		INotificationSender notificationSenderImpl=null;
		Map<String,String> savedConfigurations = null;
		try {
			// When the class is invalid, the instance stays null. Messages already holds an error
			// in that case, so the check below forwards before the instance is used.
			if(senderClassValid){
				//根据传递过来的发送器路径创建发送器实例,获取其标识
				notificationSenderImpl = senderManager.newSenderInstance(senderClass);
				//从请求当中取得配置,并提交给发送器验证端验证其中的参数
				savedConfigurations = notificationSenderImpl.buildConfigurationMap(RequestContext.getWebRequestContext(request));
				//验证发送器配置的参数是否正确
				messages = notificationSenderImpl.validate(messages, savedConfigurations);
			}
		} catch (IdMException e) {
			messages.addActionMessage(new ActionMessage("senderClassByInput",senderClass, "发送器路径不存在"));
			logger.error("run error while new sender instance by senderClass[" + senderClass + "]", e);			
		}
		if(!messages.isEmpty()){
			// 校验失败
			request.setAttribute("com.calbedor.idm.action_messages", messages);
			// The name and class are passed back in the query so the form can be shown again with
			// them.
			request.getRequestDispatcher("addSender.jsp?senderName="+senderName+"&forward=true&senderClass="+senderClass).forward(request, response);
			return;
		}
		// Reached only with no messages, which implies the class was valid and the instance and
		// configuration were built.
		notificationSender.setSenderType(notificationSenderImpl.getSenderIdentity());
		notificationSender.setConfiguration(JSONUtil.toJSON((Object) savedConfigurations));
		senderManager.addSender(notificationSender);
		// The sender is fetched again after adding, and the audit entry is written only if it can
		// now be found.
		if(senderManager.findSender(senderName) != null){
			idmServer.getModelService().getUIService().log(
					(byte)2,
					loginUserName,
					"创建消息发送器" + senderDisplayName,
					RequestUtil.getRemoteAddr(request, idmServer.getOriginalClientIPHttpHeaderToken()),
					ssoSessionId);				
		}
	}

}
