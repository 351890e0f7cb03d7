/*
 * Handles the addReminder call for the calling co-application. The reminderInfos parameter is
 * parsed into a map, and its uri and userName entries are required. The uri must not already
 * belong to a stored reminder, and the user must exist. The remaining entries fill optional fields
 * with defaults. The reminder is then passed to the co-app service; a failure there is reported
 * through the response with code -4 and description false rather than thrown, while the earlier
 * checks throw IdMException with codes -6, -13 or -14.
 */
package com.calbedor.idm.api.v5.coapp;

import com.calbedor.idm.api.v5.IAPIProcessor;
import com.calbedor.idm.api.v5.IAPIRequest;
import com.calbedor.idm.api.v5.IAPIResponse;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.Reminder;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.StringHelper;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>Description: 添加待办事项 api</p>
 */


public class AddReminderProcessor  implements IAPIProcessor {
	private final static Logger LOG = Logger.getLogger(AddReminderProcessor.class);
	private IDSContext idsCtx;
	public AddReminderProcessor(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	@Override
	public void process(IAPIRequest apiRequest, IAPIResponse apiResponse)
			throws IdMException {
		if (idsCtx == null) {
			LOG.error("idsCtx is null,so can provide server!");
		}
		String coAppName = apiRequest.getCoAppName();
		// The owning app is looked up by the caller's app name, not by any entry in reminderInfos;
		// its id is copied onto the reminder below.
		CoApp coApp = idsCtx.getCoAppManager().findCoAppByName(coAppName);

		String reminderInfos = apiRequest.getParameter("reminderInfos", "");
		// The string is split into key/value pairs using the | and ~ delimiters; every field below
		// is read from this map, and a missing key leaves its field as an empty string or zero.
		Map<String, Object> reminderAsMap = StringHelper.String2Map(reminderInfos, "|", "~");
		if (LOG.isDebugEnabled()) {
			LOG.debug("reminder infos : " + reminderAsMap.toString() + ", original string ["
					+ reminderInfos + "] .");
		}
		Object uriObj = reminderAsMap.get("uri");
		String uri = "";
		if (uriObj != null) {
			uri = uriObj.toString();
		}
		if (StringHelper.isEmpty(uri)) {
			LOG.error("reminder uri is empty,so can not add reminder!");
			throw new IdMException(-6,"待办事项所属uri ["
					+ uri + "] 不允许为空!");
		}

		// Uniqueness is checked by uri before the user name is examined, so a duplicate uri fails
		// with -13 even when the user name is also empty or unknown.
		Reminder existReminder = idsCtx.getReminderManager().findReminderByUrl(uri);
		if (existReminder != null) {
			LOG.error("the reminder uri[" + uri + "] has exist in Server! ");
			throw new IdMException(-13, "待办事项已经存在，添加失败!");
		}
		Object userNameObj = reminderAsMap.get("userName");
		String userName = "";
		if (userNameObj != null) {
			userName = userNameObj.toString();
		}
		if (StringHelper.isEmpty(userName)) {
			LOG.error("get userName[" + userName + "] is empty ! ");
			throw new IdMException(-6,"待办事项所属用户,用户名 ["
							+ userName + "] 不允许为空!");
		}
		// The user is searched by name only, with null passed for the source argument.
		User user = idsCtx.getServiceContext().getUserService().findByName(userName, null);
		if (user == null) {
			LOG.error("get userName[" + userName + "] is empty ! ");
			throw new IdMException(-14, "用户名为["
					+ userName + "]的用户不存在!");
		}

		Reminder reminder = new Reminder();
		reminder.setUri(uri);
		reminder.setCoAppId(coApp.getCoAppId());
		reminder.setCoAppName(coAppName);
		reminder.setUserId(user.getUserId());
		reminder.setUserName(userName);

		Object titleObj = reminderAsMap.get("title");
		String title = "";
		if (titleObj != null) {
			title = titleObj.toString();
		}
		reminder.setTitle(title);

		Object iconObj = reminderAsMap.get("icon");
		String icon = "";
		if (iconObj != null) {
			icon = iconObj.toString();
		}
		reminder.setIcon(icon);

		Object typeObj = reminderAsMap.get("type");
		String type = "";
		if (typeObj != null) {
			type = typeObj.toString();
		}
		reminder.setType(type);

		Object createdTimeObj = reminderAsMap.get("createdTime");
		long createdTime = 0;
		if (createdTimeObj != null) {
			createdTime = StringHelper.parseLong(createdTimeObj
					.toString());
		}
		// Both 0, which is also the value when the key is absent, and -1 fall back to the current
		// time.
		if (createdTime == -1 || createdTime == 0) {
			createdTime = System.currentTimeMillis();
			reminder.setCreatedTime(createdTime);
		}else{
			reminder.setCreatedTime(createdTime);
		}

		Object overdueTimeObj = reminderAsMap.get("overdueTime");
		long overdueTime = 0;
		if (overdueTimeObj != null) {
			overdueTime = StringHelper.parseLong(overdueTimeObj
					.toString());
			
		}
		// The base is the created time as stored above, possibly already defaulted; for example
		// createdTime 1000 with no overdueTime gives 1000 + 86,400,000 = 86,401,000.
		if (overdueTime == -1 || overdueTime == 0) {
			// defaults to one day after creation
			overdueTime = reminder.getCreatedTime() + 24*60*60*1000;
			reminder.setOverdueTime(overdueTime);
		}else{
			reminder.setOverdueTime(overdueTime);
		}

		Object contentObj = reminderAsMap.get("content");
		String content = "";
		if (contentObj != null) {
			content = contentObj.toString();
		}
		reminder.setContent(content);
		try {
			idsCtx.getServiceContext().getCoAppService().addReminder(reminder);
			apiResponse.setCode(0);
			apiResponse.setDescription("true");
			LOG.debug("add reminder sucess: code [" + apiResponse.getCode()
					+ "],info [" + "false" + "].");
		} catch (IdMException e) {
			apiResponse.setCode(-4);
			apiResponse.setDescription("false");
			LOG.debug("add reminder fail: failCode ["
					+ apiResponse.getCode() + "],failInfo [" + "false" + "].");
		}
	}

	@Override
	public String getServiceName() throws IdMException {
		return NAME;
	}
	private static final String NAME = "addReminder";
}
