/*
 * Creates and settles audit items for users added through a co-app API. buildAuditItem turns a
 * User into an AuditItem whose content lists the custom fields the caller's co-app may write, and
 * doAudit later resolves that item. On pass, the stored user is activated, saved and synced, and
 * the item is marked passed. On reject, the item is marked rejected and the user is deleted. Both
 * outcomes report errors as text in the returned string, so an empty string means success; a pass
 * that succeeds also fires an event and writes a system log entry.
 */
package com.calbedor.idm.model.audit.impl.action;

import org.apache.log4j.Logger;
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
import com.calbedor.idm.util.RequestContext;

import java.util.List;

public class AddUserAuditAction extends BaseAuditAction implements IAuditAction {

	private static final Logger logger = Logger
			.getLogger(AddUserAuditAction.class);

	public AddUserAuditAction(IDSContext idsCtx) {
		super(idsCtx);
	}

	/**
	 * Resolves the co-app named in the request and fetches the custom fields it allows for API
	 * write. The base class then renders the user's values for those fields as the item content.
	 * The item is typed as a co-app add-user audit and keeps the email, client IP, reason and
	 * group name.
	 */
	public AuditItem buildAuditItem(ICustomFieldBusinessObject auditObject,
			String groupName, String reason, RequestContext requetContext)
			throws IdMException {

		if (auditObject == null) {
			logger.error("auditObject is null , so return directly !");
			throw new IdMException("参数为null!");
		}

		// Any auditObject that is not a User fails here with a ClassCastException rather than the
		// IdMException above.
		User user = (User) auditObject;
		String email = user.getEmail();

		String coAppName = requetContext.getCoAppName();
		CoApp coApp = this.idsCtx.getCoAppManager().findCoAppByName(coAppName);

		List<CustomField> customFields = this.idsCtx.getUserGatewayManager()
				.listAllAllowed(coApp,
						CustomFieldOperationType.OPERATION_TYPE_API_WRITE,
						true, true);

		String content = super.buildContent(customFields, user, groupName,
				requetContext);

		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder(
					"build coapp add user auditItem , customFields size [")
					.append(customFields.size())
					.append("] , auditItem content [")
					.append(content).append("], reason [").append(reason)
					.append("]").toString());
		}

		AuditItem auditItem = new AuditItem(user.getUserName(),
				AuditItemConst.AuditType.AUDIT_OPERATION_COAPP_ADD_USER.getName(),
				email, requetContext.getClientIP(), reason, content, groupName);

		return auditItem;
	}

	/**
	 * Reloads the user named in the item, merges the item's data into it through setUserInfos,
	 * then runs pass or reject. Any operation other than PASS is treated as a reject.
	 */
	public String doAudit(AuditItem auditItem, AuditItemConst.AuditOperation operate,
			String mark, RequestContext requestContext) throws IdMException {
		if (auditItem == null) {
			logger.error(" auditItem is null , so return directly！");
			return "审核项不存在";
		}

		StringBuffer message = new StringBuffer();

		String userName = auditItem.getUserName();
		User user = this.userService.findByName(userName, null);
		// A missing user returns an error text without touching the item's status.
		if (user == null) {
			logger.error(new StringBuilder("userName [").append(userName)
					.append("] 审核项不存在！").toString());
			return new StringBuilder("用户[").append(userName).append("]不存在")
					.toString();
		}

		user = super.setUserInfos(user, auditItem);

		// Only the reject path honours needNotify, which defaults to false; the pass path
		// overwrites this flag below.
		boolean isNotify = requestContext.getParameterAsBool("needNotify",
				false);

		String eventName = "AddUserPassAudit";
		if (operate.equals(AuditItemConst.AuditOperation.PASS)) {
			message = pass(mark, requestContext, auditItem, user, message);
			isNotify = message.length() == 0;
		} else {
			message = reject(mark, requestContext, auditItem, message);
			eventName = "AfterUserAuditReject";
		}

		// Runs even when reject failed and wrote an error into the message, since failures are
		// caught inside it. A failed pass does not notify.
		if (isNotify) {
			sendEvent(eventName, user, auditItem);
			super.sysEventLog(
					(byte) 10,
					new StringBuilder("通知").append(auditItem.getUserName())
							.append("添加用户信息的审核结果").toString(),
					requestContext.getUserName(), requestContext.getClientIP(),
					requestContext.getServerSessionId(), true, "");
		}

		return message.toString();
	}

	/**
	 * Records the rejection on the item, persists it and logs success, and only then deletes the
	 * user, so the item is already stored as rejected before deletion is tried.
	 */
	private StringBuffer reject(String mark, RequestContext requestContext,
			AuditItem auditItem, StringBuffer message) {
		String userName = auditItem.getUserName();
		try {
			auditItem.setMark(mark);
			auditItem.setAuditor(requestContext.getUserName());
			auditItem
					.setStatus(AuditItemConst.AuditStatus.AUDIT_STATUS_REJECTED
							.getValue());
			auditItem.setAuditTime(System.currentTimeMillis());

			this.idsCtx.getAuditItemManager().updateAuditItem(auditItem);

			super.sysEventLog((byte) 5,
					"拒绝添加用户审核", auditItem.getAuditor(),
					requestContext.getClientIP(),
					requestContext.getServerSessionId(), true,
					new StringBuilder("管理员[").append(auditItem.getAuditor())
							.append("]拒绝API添加用户[")
							.append(auditItem.getUserName()).append("]申请!审核项信息：")
							.append(auditItem.getContent()).toString());

			// A deletion failure returns from this inner catch, so the outer catch and its failure
			// log are skipped. The item stays rejected, the success log stands, and the message
			// holds e.getMessage() instead of the message key.
			try {
				this.userService.deleteUser(userName, null, false,
						requestContext);
			} catch (IdMException e) {
				logger.error("delete user and mapping failed ! reason :", e);
				return message.append(e.getMessage());
			}
		} catch (IdMException e) {
			logger.error(
					new StringBuilder("reject audit item [").append(auditItem)
							.append("] failed!").toString(), e);
			message.append(
					new StringBuilder("拒绝审核项[").append(auditItem.getUserName())
							.append("]失败，失败原因:").append(e.getMessageKey())
							.toString());

			super.sysEventLog((byte) 5,
					"拒绝添加用户审核", auditItem.getAuditor(),
					requestContext.getClientIP(),
					requestContext.getServerSessionId(), false,
					new StringBuilder("管理员[").append(auditItem.getAuditor())
							.append("]拒绝API添加用户[")
							.append(auditItem.getUserName()).append("]申请!审核项信息：")
							.append(auditItem.getContent()).append("!失败原因：")
							.append(message.toString()).toString());
		}

		return message;
	}

	/**
	 * Activates and saves the user, triggers synchronisation for a new user, then marks the item
	 * passed and saves it. The steps run in this order, so if synchronisation throws, the user is
	 * already saved as active while the stored item keeps its earlier status.
	 */
	private StringBuffer pass(String mark, RequestContext requestContext,
			AuditItem auditItem, User user, StringBuffer message) {
		// Set before the try, so the in-memory user stays active even when updateUser throws.
		user.setActived(true);

		try {
			this.idsCtx.getUserManager().updateUser(user);

			this.idsCtx.getSynchronizationManager().onAddNewUser(user);

			auditItem.setMark(mark);
			auditItem
					.setStatus(AuditItemConst.AuditStatus.AUDIT_STATUS_PASSED
							.getValue());
			auditItem.setAuditor(requestContext.getUserName());

			auditItem.setAuditTime(System.currentTimeMillis());

			this.idsCtx.getAuditItemManager().updateAuditItem(auditItem);

			super.sysEventLog((byte) 5,
					"通过添加用户审核", auditItem.getAuditor(),
					requestContext.getClientIP(),
					requestContext.getServerSessionId(), true,
					new StringBuilder("管理员[").append(auditItem.getAuditor())
							.append("]通过API添加用户[")
							.append(auditItem.getUserName()).append("]申请!审核项信息：")
							.append(auditItem.getContent()).toString());
		} catch (IdMException e) {
			logger.error(
					new StringBuilder("to audit item [").append(auditItem)
							.append("] failed !").toString(), e);
			// Any text appended here makes doAudit skip the notification.
			message.append(
					new StringBuilder("审核通过审核项[")
							.append(auditItem.getUserName()).append("]失败，失败原因：")
							.append(e.getMessageKey()).toString());

			super.sysEventLog((byte) 5,
					"通过添加用户审核", auditItem.getAuditor(),
					requestContext.getClientIP(),
					requestContext.getServerSessionId(), false,
					new StringBuilder("管理员[").append(auditItem.getAuditor())
							.append("]通过API添加用户[")
							.append(auditItem.getUserName()).append("]申请!审核项信息：")
							.append(auditItem.getContent()).append("!失败原因：")
							.append(message.toString()).toString());
		}

		return message;
	}
}
