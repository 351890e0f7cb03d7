/*
 * Handles audit items for deleting a user. buildAuditItem turns a User into an AuditItem that
 * records the request. doAudit later settles that item: pass deletes the user and then saves the
 * item as passed, and reject saves it as rejected. Both paths record failures as text in a shared
 * StringBuffer instead of throwing. doAudit checks that text to decide whether to fire an event
 * and log a notice. userService, idsCtx, sysEventLog and sendEvent are inherited from
 * BaseAuditAction.
 */
package com.calbedor.idm.model.audit.impl.action;

import com.calbedor.idm.data.bo.AuditItem;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.audit.AuditItemConst;
import com.calbedor.idm.model.audit.IAuditAction;
import com.calbedor.idm.model.audit.impl.BaseAuditAction;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import org.apache.log4j.Logger;

/**
 * 删除用户审批对应的处理类
 * 
 */
public class DeleteUserAuditAction extends BaseAuditAction implements
		IAuditAction {

	private static final Logger logger = Logger
			.getLogger(DeleteUserAuditAction.class);

	/**
	 * 初始化 DeleteUserAuditAction
	 * 
	 * @param idsCtx
	 */
	public DeleteUserAuditAction(IDSContext idsCtx) {
		super(idsCtx);
	}

	@Override
	public AuditItem buildAuditItem(ICustomFieldBusinessObject auditObject,
			String groupName, String reason, RequestContext requetContext)
			throws IdMException {
		if (auditObject == null) {
			logger.error("auditObject is null , so return directly !");
			throw new IdMException("参数为null!");
		}
		// The cast assumes the audit object is a User; any other ICustomFieldBusinessObject throws
		// ClassCastException here.
		User user = (User) auditObject;

		// Group fallback order is the explicit groupName, then the user's own group, then
		// "EveryOne"; e.g. a null groupName with an empty user group yields "EveryOne".
		if (StringHelper.isEmpty(groupName)) {
			groupName = StringHelper.isEmpty(user.getGroupName()) ? "EveryOne"
					: user.getGroupName();
		}

		AuditItem auditItem = new AuditItem(user.getUserName(),
				AuditItemConst.AuditType.AUDIT_OPERATION_COAPP_DELETE_USER
						.getName(), user.getEmail(), requetContext
						.getClientIP(), reason, "", groupName);

		return auditItem;
	}

	@Override
	public String doAudit(AuditItem auditItem,
			AuditItemConst.AuditOperation operate, String mark,
			RequestContext requestContext) throws IdMException {

		if (auditItem == null) {
			logger.error(" auditItem is null , so return directly！");
			return "审核项不存在";
		}

		// A missing user throws, while a null auditItem only returns a message.
		User user = userService.findByName(auditItem.getUserName(),
				"ids_internal");
		if (user == null) {
			throw new IdMException("审核项用户[" + auditItem.getUserName() + "]不存在!");
		}

		StringBuffer message = new StringBuffer();
		// needNotify defaults to false when absent; on the pass path this value is overwritten
		// below.
		boolean isNotify = requestContext.getParameterAsBool("needNotify",
				false);
		String eventName = "DeleteUserPassAudit";

		if (operate.equals(AuditItemConst.AuditOperation.PASS)) {

			// 审核通过，删除用户
			message = pass(auditItem, mark, requestContext, message);
			// On pass, notification depends only on success: an empty message means deleteUser
			// returned true and the item was saved, whatever needNotify said.
			isNotify = message.length() == 0;

		} else {
			// 拒绝该审核项
			message = reject(auditItem, mark, requestContext, message);
			// On reject, isNotify keeps the request's needNotify value even when reject appended a
			// failure message.
			eventName = "AfterUserAuditReject";
		}

		if (isNotify) {

			// 发送其他需要通知的消息
			sendEvent(eventName, user, auditItem);

			// 记录日志
			sysEventLog((byte) 10,
					"通知用户" + auditItem.getUserName() + "删除用户信息的审核结果",
					requestContext.getUserName(), requestContext.getClientIP(),
					requestContext.getServerSessionId(), true, "");
		}

		// An empty string signals success to the caller; any other value is the accumulated
		// failure text.
		return message.toString();
	}

	/**
	 * 设置拒绝状态信息
	 * 
	 * @param auditItem
	 * @param mark
	 * @param requestContext
	 * @param message
	 * @return
	 */
	private StringBuffer reject(AuditItem auditItem, String mark,
			RequestContext requestContext, StringBuffer message) {

		try {
			// The auditor, status, mark and time are set before updateAuditItem persists them. An
			// IdMException from the update is caught below and reported through message and a
			// failed log entry rather than thrown.
			auditItem.setAuditor(requestContext.getUserName());
			auditItem.setStatus(AuditItemConst.AuditStatus.AUDIT_STATUS_REJECTED
					.getValue());

			auditItem.setMark(mark);
			auditItem.setAuditTime(System.currentTimeMillis());

			this.idsCtx.getAuditItemManager().updateAuditItem(auditItem);

			// 记录日志：拒绝该审核
			this.sysEventLog((byte) 5, "拒绝删除用户审核",
					auditItem.getAuditor(), requestContext.getClientIP(),
					requestContext.getServerSessionId(), true, "管理员["
							+ auditItem.getAuditor() + "]拒绝API删除用户["
							+ auditItem.getUserName() + "]申请!审核项信息："
							+ auditItem.getContent());

		} catch (IdMException e) {
			logger.error("to reject deleteUser auditItem ["
					+ auditItem.getUserName() + "] failed !", e);
			message.append("拒绝API删除审核项[" + auditItem.getUserName() + "]失败，原因:"
					+ e.getMessageKey());
			this.sysEventLog((byte) 5, "拒绝删除用户审核",
					auditItem.getAuditor(), requestContext.getClientIP(),
					requestContext.getServerSessionId(), false, "管理员["
							+ auditItem.getAuditor() + "]拒绝API删除用户["
							+ auditItem.getUserName() + "]申请 ! 审核项信息："
							+ auditItem.getContent() + "! " + "失败原因:"
							+ message.toString());
		}

		return message;
	}

	/**
	 * 成功通过审核，并删除用户信息
	 * 
	 * @param auditItem
	 * @param mark
	 * @param requestContext
	 * @param message
	 * @return
	 */
	private StringBuffer pass(AuditItem auditItem, String mark,
			RequestContext requestContext, StringBuffer message) {

		// These fields change only the in-memory item; they are persisted at the update below,
		// which runs only after a successful deletion.
		String userName = auditItem.getUserName();
		auditItem.setAuditor(requestContext.getUserName());
		auditItem.setStatus(AuditItemConst.AuditStatus.AUDIT_STATUS_PASSED.getValue());
		auditItem.setMark(mark);
		auditItem.setAuditTime(System.currentTimeMillis());

		try {
			// 删除该用户
			boolean isDeleted = this.userService.deleteUser(userName, null,
					requestContext);

			// When deleteUser returns false, the method returns early, so the audit item is never
			// saved as passed.
			if (!isDeleted) {
				message.append("通过API删除审核项[" + userName + "]失败!");
				this.sysEventLog((byte) 5, "通过删除用户审核",
						auditItem.getAuditor(), requestContext.getClientIP(),
						requestContext.getServerSessionId(), false, "管理员["
								+ auditItem.getAuditor() + "]通过API删除用户["
								+ auditItem.getUserName() + "]申请!审核项信息："
								+ auditItem.getContent() + "!  失败原因："
								+ message.toString());
				return message;
			}

			// Saving comes after deletion, so the item is stored as passed only once the user is
			// gone; if this update throws, the user is already deleted and the catch reports the
			// failure.
			this.idsCtx.getAuditItemManager().updateAuditItem(auditItem);

			// 记录日志：删除该用户信息
			this.sysEventLog((byte) 5, "通过删除用户审核",
					auditItem.getAuditor(), requestContext.getClientIP(),
					requestContext.getServerSessionId(), true, "管理员["
							+ auditItem.getAuditor() + "]通过API删除用户["
							+ auditItem.getUserName() + "]申请!审核项信息："
							+ auditItem.getContent());

		} catch (IdMException e) {

			// This catch covers exceptions from both deleteUser and updateAuditItem; the
			// exception's message key is appended to the returned text.
			logger.error("to audit item [" + auditItem + "] failed !", e);
			message.append("审核通过API删除用户审核项[" + auditItem.getUserName()
					+ "]失败，失败原因：" + e.getMessageKey());

			// 记录日志：审核失败
			this.sysEventLog((byte) 5, "通过删除用户审核",
					auditItem.getAuditor(), requestContext.getClientIP(),
					requestContext.getServerSessionId(), false, "管理员["
							+ auditItem.getAuditor() + "]通过API删除用户["
							+ auditItem.getUserName() + "]申请!审核项信息："
							+ auditItem.getContent() + "!  失败原因："
							+ message.toString());
		}

		return message;
	}

}
