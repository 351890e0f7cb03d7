/*
 * Shared base for audit actions. buildContent snapshots a user's custom-field values, plus an
 * optional group name, as a JSON map stored in the audit item. setUserInfos writes that map back
 * onto a user when the item is reviewed. The remaining helpers report the outcome as a user event
 * and a system log entry.
 */
package com.calbedor.idm.model.audit.impl;

import com.calbedor.idm.data.bo.AuditItem;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.event.EventContext;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.audit.IAuditAction;
import com.calbedor.idm.model.service.user.IUserService;
import com.calbedor.idm.util.JSONUtil;
import com.calbedor.idm.util.RequestContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 审核动作的基类: 审核项内容(属性名到值的JSON)的生成与回填, 审核结果的事件通知和系统日志.
 */
public abstract class BaseAuditAction implements IAuditAction {

	private static final Logger LOG = Logger.getLogger(BaseAuditAction.class);

	protected final IDSContext idsCtx;

	protected final IUserService userService;

	public BaseAuditAction(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
		// The user service is looked up once at construction and kept for subclasses.
		this.userService = idsCtx.getServiceContext().getUserService();
	}

	/** 用户在fields上的属性值及组织名, 转为JSON */
	protected String buildContent(List<CustomField> fields, User user, String groupName, RequestContext requestContext) {
		Map<String, String> content = new HashMap<String, String>();
		for (int i = 0; fields != null && i < fields.size(); i++) {
			String value = user.getProperty(fields.get(i));
			// Properties with a null value are left out of the map.
			if (value != null) {
				content.put(fields.get(i).getFieldName(), value);
			}
		}
		if (groupName != null) {
			// groupName is written after the fields, so it replaces a field of the same name.
			content.put("groupName", groupName);
		}
		return JSONUtil.toMapJSON(content);
	}

	/** 把审核项内容中的属性值写回用户 */
	protected User setUserInfos(User user, AuditItem auditItem) throws IdMException {
		Map content = (Map) JSONUtil.fromJSON(auditItem.getContent(), Map.class);
		// Null content leaves the user unchanged, and keys that name no User custom field are
		// skipped; the user is changed in place and the same object returned.
		for (Iterator it = content == null ? null : content.entrySet().iterator(); it != null && it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			CustomField field = idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(User.class,
					(String) entry.getKey());
			if (field != null) {
				user.setProperty(field, (String) entry.getValue());
			}
		}
		return user;
	}

	/** 触发审核结果事件, 通知该用户 */
	protected void sendEvent(String eventName, User user, AuditItem auditItem) {
		EventContext event = idsCtx.getEventManager().createEventContext(eventName);
		event.add("USER", user);
		event.add("USERNAME", user.getUserName());
		event.add("AUDITITEM", auditItem);
		event.setReceivers(new User[] { user });
		// A failed event is only logged, so the audit result does not depend on the notification
		// being delivered.
		try {
			idsCtx.fire(event);
		} catch (IdMException e) {
			LOG.error("fail to fire event [" + eventName + "] for auditItem [" + auditItem + "]", e);
		}
	}

	protected void sysEventLog(byte logType, String msg, Object userName, String hostIP, Object ssoSessionId,
			boolean success, String detail) {
		// Success is logged as 0 and failure as -1; null user names and session ids stay null
		// rather than becoming the text "null".
		idsCtx.getLogManager().log(msg, userName == null ? null : userName.toString(), logType, hostIP,
				ssoSessionId == null ? null : ssoSessionId.toString(), success ? 0 : -1, null, null, detail);
	}
}
