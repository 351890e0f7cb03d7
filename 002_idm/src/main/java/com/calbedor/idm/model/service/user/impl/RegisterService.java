/*
 * Registers a self-service user. It sets the activity and activation flags, then adds the user
 * through IUserService with the user acting as its own operator. When registrations need review it
 * files an audit item, then fires AfterRegisterEvent and returns a status code. The code is 1006
 * when review is needed, else 1048 when an attribute still awaits activation, else 1009.
 */
package com.calbedor.idm.model.service.user.impl;

import com.calbedor.idm.data.bo.AuditItem;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.event.EventContext;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.audit.impl.action.RegisterAuditAction;
import com.calbedor.idm.model.service.user.IRegisterService;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 用户自助注册: 需要审核时用户先停用, 并生成注册审核项(1006); 有待激活的属性时用户的激活状态为否(1048); 否则为1009.
 */
public class RegisterService implements IRegisterService {

	private final IDSContext idsCtx;

	public RegisterService(IDSContext idsCtx) {
		this.idsCtx = idsCtx;
	}

	public int register(User user, String groupName) throws IdMException {
		// An empty group name places the user in the root group EveryOne.
		String group = StringHelper.isEmpty(groupName) ? "EveryOne" : groupName;
		boolean needAudit = idsCtx.getServer().needAuditRegUser();
		// Under review the user starts inactive; both flags are set before addUser so they are
		// stored with the new user.
		user.setActived(!needAudit);
		boolean needActivate = hasUnconfirmedAttribute(user);
		user.setActivateStatus(!needActivate);
		RequestContext rc = RequestContext.getLocalRequestContext(user.getUserName());
		idsCtx.getServiceContext().getUserService().addUser(user, CustomFieldOperationType.OPERATION_TYPE_OWNER_WRITE,
				user, group, rc);
		if (needAudit) {
			AuditItem item = new RegisterAuditAction(idsCtx).buildAuditItem(user, group, "用户注册", rc);
			idsCtx.getAuditItemManager().addAuditItem(item);
		}
		EventContext event = idsCtx.getEventManager().createEventContext("AfterRegisterEvent");
		event.add("USER", user);
		event.add("USERNAME", user.getUserName());
		event.add("CREATEDDATE", new Date());
		idsCtx.fire(event);
		// Review takes precedence over activation: a user who is both under review and holding an
		// unconfirmed attribute gets 1006.
		return needAudit ? 1006 : needActivate ? 1048 : 1009;
	}

	/** 用户填写了需要激活(needActivate)的属性, 而该属性不在已确认的属性(confirmedAttrs)中 */
	private boolean hasUnconfirmedAttribute(User user) throws IdMException {
		// confirmedAttrs is an &-separated list of field names; for example "email&mobile" gives
		// [email, mobile].
		List<String> confirmed = Arrays.asList(StringHelper.avoidNull(user.getConfirmedAttrs()).split("&"));
		for (CustomField field : idsCtx.getCustomFieldMetaDataManager().listMetaData(User.class, true, true)) {
			// Only enabled fields that need activation, are not yet confirmed and hold a non-empty
			// value count.
			if (field.isStatusEnable() && field.isNeedActivate() && !confirmed.contains(field.getFieldName())
					&& StringHelper.isNotEmpty(user.getProperty(field))) {
				return true;
			}
		}
		return false;
	}
}
