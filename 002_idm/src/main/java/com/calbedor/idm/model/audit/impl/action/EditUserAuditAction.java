/*
 * Turns a pending edit of a user's profile into an audit item, and later applies or rejects that
 * item. buildAuditItem picks the custom fields the requester may write: an operator user's
 * owner-write fields or a co-app's API-write fields. It then has BaseAuditAction.buildContent
 * record the content. doAudit reloads the user by name and routes to pass or reject. pass copies
 * the stored content onto the user via setUserInfos and saves both the user and the item, while
 * reject saves only the item. Both helpers report failure by appending to a shared StringBuffer,
 * so an empty result string means success.
 */
package com.calbedor.idm.model.audit.impl.action;

import com.calbedor.idm.data.bo.AuditItem;
import com.calbedor.idm.data.bo.CoApp;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.audit.AuditItemConst;
import com.calbedor.idm.model.audit.IAuditAction;
import com.calbedor.idm.model.audit.impl.BaseAuditAction;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.model.user.IUserGatewayManager;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class EditUserAuditAction extends BaseAuditAction implements IAuditAction {
	private static final Logger LOG = Logger.getLogger(EditUserAuditAction.class);

	/**
	 * Fetched once from the context in the constructor, and used in buildAuditItem to list the
	 * writable custom fields.
	 */
	private IUserGatewayManager userGateMgr;
	public EditUserAuditAction(IDSContext idsCtx) {
		super(idsCtx);
		this.userGateMgr = idsCtx.getUserGatewayManager();
	}

	@Override
	public AuditItem buildAuditItem(ICustomFieldBusinessObject auditObject, String groupName, String reason, RequestContext requetContext) throws IdMException {
		if (auditObject == null) {
			LOG.error("audit object is null return null !");
			throw new IdMException("参数为null!");
		}

		// The cast is unchecked, so any other ICustomFieldBusinessObject throws ClassCastException
		// here.
		User user = (User) auditObject;
		String email = user.getEmail();

		// An explicit groupName wins. Otherwise the user's own group is used, and if that is empty
		// too the item goes to "EveryOne".
		if (StringHelper.isEmpty(groupName)) {
			groupName = StringHelper.isEmpty(user.getGroupName()) ? "EveryOne": user.getGroupName();
		}
		
		// When both an operator name and a co-app name are present, the co-app's API-write list
		// replaces the operator's owner-write list, because it is assigned second.
		List<CustomField> allowWriteFields = new ArrayList<CustomField>();
		String operatorUserName = requetContext.getUserName();
		if (StringHelper.isNotEmpty(operatorUserName)) {
			User operatorUser = userService.findByName(operatorUserName, null);
			allowWriteFields = this.userGateMgr.listAllAllowed(operatorUser, CustomFieldOperationType.OPERATION_TYPE_OWNER_WRITE, true , true);
		}
		String coAppName = requetContext.getCoAppName();
		if (StringHelper.isNotEmpty(coAppName)) {
			CoApp coApp = this.idsCtx.getServiceContext().getCoAppService().findCoAppByName(coAppName);
			allowWriteFields = this.userGateMgr.listAllAllowed(coApp, CustomFieldOperationType.OPERATION_TYPE_API_WRITE, true , true);
		}
		
		// This check runs after both lookups. With neither name set, both lookups are skipped
		// before this throws.
		if (StringHelper.isEmpty(coAppName) && StringHelper.isEmpty(operatorUserName)) {
			throw new IdMException("创建审核项失败，操作对象不允许为空！");
		}
		
		String content = super.buildContent(allowWriteFields, user, groupName, requetContext);

		// An empty content string yields null instead of an item, so callers must handle a null
		// return.
		if (StringHelper.isEmpty(content)) {
			return null;
		}

		// The item is keyed by user name and the modify-user type. Its content is what
		// setUserInfos later replays onto the user in pass.
		return new AuditItem(user.getUserName(), AuditItemConst.AuditType.AUDIT_OPERATION_MODIFY_USER.getName(), email,
				requetContext.getClientIP(), reason, content, groupName);
	}

	@Override
	public String doAudit(AuditItem auditItem, AuditItemConst.AuditOperation operate, String mark, RequestContext requestContext) throws IdMException {
		// A null item is reported as a returned message rather than an exception, the same way
		// other failures come back as text.
		if (auditItem == null) {
			return "审核项不允许为空！";
		}
		StringBuffer message = new StringBuffer();
		String userName = auditItem.getUserName();
		User user = userService.findByName(userName, null);

		if (user == null) {
			message.append("userName [" + userName + "] 审核项不存在！");
			return "用户[" + userName + "]不存在";
		}

		// A rejection notifies only when the request sets needNotify. A successful pass always notifies.
		boolean isNotify = requestContext.getParameterAsBool("needNotify", false);
		String eventName = "UpdateUserPassAudit";
		if (operate.equals(AuditItemConst.AuditOperation.PASS)) {
			// 通过修改
			message = pass(user, auditItem, mark, requestContext, message);
			// A failed pass leaves text in message, so it suppresses notification even when
			// needNotify is true.
			isNotify = message.length() == 0;
		} else {
			// 不通过修改
			message = reject(auditItem, mark, requestContext, message);
			// Rejects fire AfterUserAuditReject, so the default UpdateUserPassAudit is used only
			// for passes.
			eventName = "AfterUserAuditReject";
		}
		// 如果通知，作相关的处理
		if(isNotify){
			// The notify step runs even if reject failed and logged an error.
			sendEvent(eventName, user, auditItem);
			sysEventLog((byte) 10, "通知用户" + auditItem.getUserName() + "修改用户信息的审核结果", requestContext.getUserName(), requestContext.getClientIP(), requestContext.getServerSessionId() , true, "");
		}
		// An empty string signals success. Otherwise it holds the failure text appended by pass or
		// reject.
		return message.toString();
	}
	
	/**
	 * 拒绝修改用户信息的审核项
	 */
	private StringBuffer reject(AuditItem auditItem, String mark, RequestContext requestContext, StringBuffer message) {
		// Status, auditor, mark and time are all set on the item before the single updateAuditItem
		// call that persists them.
		try {
			auditItem.setStatus(AuditItemConst.AuditStatus.AUDIT_STATUS_REJECTED.getValue());
			auditItem.setAuditor(requestContext.getUserName());
			// 具体拒绝原因
			auditItem.setMark(mark);
			auditItem.setAuditTime(System.currentTimeMillis());
			idsCtx.getAuditItemManager().updateAuditItem(auditItem);
			// 记录系统事件
			sysEventLog((byte) 5, "拒绝修改用户" + auditItem.getUserName() + "信息申请", requestContext.getUserName(), requestContext.getClientIP(), requestContext.getServerSessionId(), true,
					"管理员[" + auditItem.getAuditor() + "]拒绝修改用户[" + auditItem.getUserName() + "]信息申请 ! 审核项信息：" + auditItem.getContent() + "!");
		} catch (IdMException e) {
			LOG.error("reject audit item [" + auditItem + "] failed!", e);
			// Appending to the caller's buffer is the only way doAudit learns of the failure,
			// because nothing is rethrown.
			message.append("拒绝审核项[" + auditItem.getUserName() + "]失败，失败原因:" + e.getMessageKey());
			// 记录系统事件
			sysEventLog((byte) 5, "拒绝删除用户审核", auditItem.getAuditor(), requestContext.getClientIP(), requestContext.getServerSessionId(), false, "管理员[" + auditItem.getAuditor() + "]拒绝修改用户["
					+ auditItem.getUserName() + "]信息申请 ! 审核项信息：" + auditItem.getContent() + "! 失败原因:" + message.toString());
		}
		return message;
	}
	
	/**
	 * 审核通过此项
	 */
	private StringBuffer pass(User user, AuditItem auditItem, String mark, RequestContext requestContext, StringBuffer message) {
		// These fields are set on the in-memory item before the try, so they stay set even if
		// saving fails below.
		auditItem.setAuditor(requestContext.getUserName());
		auditItem.setStatus(AuditItemConst.AuditStatus.AUDIT_STATUS_PASSED.getValue());
		auditItem.setMark(mark);
		auditItem.setAuditTime(System.currentTimeMillis());

		try {
			// The user is saved before the item. If updateAuditItem then fails, the profile change
			// is already stored while the item's passed status is not.
			user = super.setUserInfos(user, auditItem);

			idsCtx.getServiceContext().getUserService().updateUser(user, requestContext);
			idsCtx.getAuditItemManager().updateAuditItem(auditItem);

			sysEventLog((byte) 5, "通过修改用户" + auditItem.getUserName() + "信息申请", requestContext.getUserName(), requestContext.getClientIP(), requestContext.getServerSessionId(), false,
					"管理员[" + auditItem.getAuditor() + "]通过修改用户[" + auditItem.getUserName() + "]信息申请 ! 审核项信息：" + auditItem.getContent() + "!");
		} catch (IdMException e) {
			LOG.error("to audit item [" + auditItem + "] failed !", e);
			// The message key, not the full exception text, goes into the returned message.
			message.append("审核通过审核项[" + auditItem.getUserName() + "]失败，失败原因：" + e.getMessageKey());
			// 记录系统事件
			sysEventLog((byte) 5, "通过修改用户审核", auditItem.getAuditor(), requestContext.getClientIP(), requestContext.getServerSessionId(), false, "管理员[" + auditItem.getAuditor() + "]通过修改用户["
					+ auditItem.getUserName() + "]信息申请 ! 审核项信息：" + auditItem.getContent() + "! 失败原因:" + message.toString());
		}

		return message;
	}

}
