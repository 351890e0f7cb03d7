/*
 * Handles audit items for new registrations. buildAuditItem turns a newly registered user into a
 * pending item, and its content is rendered from the registration-page fields. doAudit later
 * settles the item. A pass activates and saves the user, hands it to synchronization and marks the
 * item passed. A reject marks the item rejected and deletes the user. Either outcome writes a
 * system event log entry and may fire a notification event, and any failure text is collected into
 * the returned message.
 */
package com.calbedor.idm.model.audit.impl.action;

import org.apache.log4j.Logger;
import com.calbedor.idm.data.bo.AuditItem;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.audit.AuditItemConst;
import com.calbedor.idm.model.audit.IAuditAction;
import com.calbedor.idm.model.audit.impl.BaseAuditAction;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.util.RequestContext;

import java.util.List;

/**
 * 注册审核执行实现。
 * 
 * 
 */
public class RegisterAuditAction extends BaseAuditAction implements IAuditAction {
	public RegisterAuditAction(IDSContext idsCtx) {
		super(idsCtx);
	}

	private final static Logger LOG = Logger
			.getLogger(RegisterAuditAction.class);

	/**
	 * 构造注册审核项。
	 * 
	 * @param auditObject
	 *            注册用户。
	 * @param groupName
	 *            注册用户所属域
	 * @param reason
	 *            注册的原因。
	 * @throws IdMException
	 *             参数错误的异常。
	 */
	@Override
	public AuditItem buildAuditItem(ICustomFieldBusinessObject auditObject,
			String groupName, String reason, RequestContext requetContext)
			throws IdMException {

		// Only null is rejected here. A non-User object fails on the cast below with a
		// ClassCastException.
		if (auditObject == null) {
			throw new IdMException("参数为null!");
		}
		User user = (User) auditObject;

		String email = user.getEmail();
		// The field list the gateway returns for the registration page decides which user
		// attributes buildContent writes into the item content.
		List<CustomField> allowWriteFields = idsCtx.getServiceContext()
				.getUserGatewayService().listAllowedAttributeInRegPage(true,
						true);
		String content = super.buildContent(allowWriteFields, user, groupName,
				requetContext);
		AuditItem auditItem = new AuditItem(user.getUserName(),
				AuditItemConst.AuditType.AUDIT_OPERATION_REGISTER.getName(),
				email, user.getRegIP(), reason, content, groupName);
		return auditItem;
	}

	/**
	 * 执行审核的方法。
	 * 
	 * @param auditItem
	 *            审核项。
	 * @param operate
	 *            审核操作。
	 * @param mark
	 *            审核的备注。
	 * @throws IdMException
	 *             参数异常或者用户不存在。
	 */
	@Override
	public String doAudit(AuditItem auditItem, AuditItemConst.AuditOperation operate,
			String mark, RequestContext requestContext) throws IdMException {

		// A null item is not thrown as an exception. The returned text is the result message,
		// while an empty string from the end of this method means both the update and the
		// notification step ran without failure text.
		if (auditItem == null) {
			LOG.error(" auditItem is null , so return directly！");
			return "审核项不存在";
		}
		StringBuffer message = new StringBuffer();
		String userName = auditItem.getUserName();
		User user = userService.findByName(userName, null);
		// If no user is found by this name, the item is left untouched and only the not-found text
		// is returned.
		if (user == null) {
			message.append("userName [").append(userName)
					.append("] 审核项不存在！");
			return new StringBuilder("用户[").append(userName).append("]不存在")
					.toString();
		}
		// The user is replaced by whatever the base class returns after applying the audit item.
		// That object is what pass saves and what the event carries.
		user = super.setUserInfos(user, auditItem);

		// needNotify (default false) only decides notification for a reject, because a pass
		// overwrites it below.
		boolean isNotify = requestContext.getParameterAsBool("needNotify",
				false);
		String eventName = "AddUserPassAudit";

		if (operate.equals(AuditItemConst.AuditOperation.PASS)) {
			// 如果是注册审核的话，如果没有设置是否通知，则默认通知
			message = pass(mark, requestContext, auditItem, user, message);
			// On a pass, notification is sent exactly when pass appended no failure text. For
			// example, an updateUser failure leaves message non-empty and suppresses the
			// AddUserPassAudit event.
			isNotify = message.length() == 0;
		} else {
			// Every operation other than PASS is treated as a reject and switches the event to
			// AfterUserAuditReject.
			message = reject(mark, requestContext, auditItem, message);
			eventName = "AfterUserAuditReject";
		}

		if (isNotify) {
			sendEvent(eventName, user, auditItem);
			sysEventLog(
					(byte) 10,

					new StringBuilder("通知用户").append(auditItem.getUserName())
							.append("的审核结果").toString(),
					requestContext.getUserName(),
					requestContext.getClientIP(),
					requestContext.getServerSessionId(), true, "");
		}
		return message.toString();
	}

	/**
	 * Records the rejection on the item, persists it and removes the registered user. It returns
	 * message unchanged on success, or with the failure text appended.
	 */
	private StringBuffer reject(String mark, RequestContext requestContext,
			AuditItem auditItem, StringBuffer message) throws IdMException {
		// 更新审核项信息
		auditItem.setMark(mark);
		// 添加上审核人
		auditItem.setAuditor(requestContext.getUserName());
		auditItem
				.setStatus(AuditItemConst.AuditStatus.AUDIT_STATUS_REJECTED
						.getValue());
		auditItem.setAuditTime(System.currentTimeMillis());
		try {
			// The item is saved before the user is deleted. If deleteUser throws, the stored item
			// already shows the rejected status while the user still exists.
			idsCtx.getAuditItemManager().updateAuditItem(auditItem);
			this.userService.deleteUser(auditItem.getUserName(),
					null, false, requestContext);

			sysEventLog(
					(byte) 5,

					new StringBuilder("拒绝用户[").append(auditItem.getUserName())
							.append("]注册申请").toString(),
					auditItem.getAuditor(), requestContext.getClientIP(),
					requestContext.getServerSessionId(), true, new StringBuilder("管理员[").append(auditItem.getAuditor()).append("]拒绝用户[").append(auditItem.getUserName()).append("]注册申请 ! 审核项信息：").append(auditItem.getContent()).append(
							"!").toString());
		} catch (IdMException e) {
			LOG.error("reject audit item [" + auditItem + "] failed!", e);
			// The failure text uses the exception's message key rather than its message, and it is
			// also copied into the detail of the failed log entry.
			message.append("拒绝审核项[").append(auditItem.getUserName())
					.append("]失败，失败原因:").append(e.getMessageKey());

			sysEventLog((byte) 5,

			new StringBuilder("拒绝用户[").append(auditItem.getUserName()).append(
					"]注册申请").toString(), auditItem.getAuditor(),
					requestContext.getClientIP(), requestContext
							.getServerSessionId(), false, new StringBuilder(
							"管理员[").append(auditItem.getAuditor()).append("]拒绝用户[")
							.append(auditItem.getUserName())
							.append("]注册申请 ! 审核项信息：").append(
									auditItem.getContent()).append("! 失败原因:").append(
									message.toString()).toString());
		}
		return message;
	}

	/**
	 * Unlike reject, the mark, status, auditor and time are set only after the user is saved and
	 * synchronized. A failure in updateUser or onAddNewUser therefore leaves the item unchanged.
	 */
	private StringBuffer pass(String mark, RequestContext requestContext,
			AuditItem auditItem, User user, StringBuffer message) {
		// Activation is set on the object before the try, so it stays set in memory even when
		// updateUser throws.
		user.setActived(true);
		try {
			idsCtx.getUserManager().updateUser(user);
			idsCtx.getSynchronizationManager().onAddNewUser(user);
			// 更新审核项信息
			auditItem.setMark(mark);
			auditItem
					.setStatus(AuditItemConst.AuditStatus.AUDIT_STATUS_PASSED
							.getValue());
			// 添加上审核人
			auditItem.setAuditor(requestContext.getUserName());
			auditItem.setAuditTime(System.currentTimeMillis());
			idsCtx.getAuditItemManager().updateAuditItem(auditItem);
			sysEventLog((byte) 5,

			new StringBuilder("通过用户[").append(auditItem.getUserName()).append("]注册申请")
					.toString(),

			auditItem.getAuditor(), requestContext.getClientIP(),
					requestContext.getServerSessionId(), true, new StringBuilder(
							"管理员[").append(auditItem.getAuditor()).append("]通过用户[")
							.append(auditItem.getUserName()).append(
									"]注册申请 ! 审核项信息：").append(auditItem.getContent()).append(
									"!").toString());
		} catch (IdMException e) {
			LOG.error(new StringBuilder("to audit item [").append(auditItem)
					.append("] failed !").toString(), e);
			message.append(new StringBuilder("审核通过审核项[").append(auditItem.getUserName()).append("]失败，失败原因：").append(
					e.getMessageKey()).toString());
			sysEventLog((byte) 5,

			new StringBuilder("通过用户[").append(auditItem.getUserName()).append("]注册申请")
					.toString(),

			auditItem.getAuditor(), requestContext.getClientIP(),
					requestContext.getServerSessionId(), false, new StringBuilder(
							"管理员[").append(auditItem.getAuditor()).append("]通过用户[")
							.append(auditItem.getUserName()).append(
									"]注册申请 ! 审核项信息：").append(auditItem.getContent()).append(
									"! 失败原因:").append(message.toString()).toString());
		}
		return message;
	}
}
