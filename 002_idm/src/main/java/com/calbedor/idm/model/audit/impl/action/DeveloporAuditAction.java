/*
 * Handles requests from users to become application developers. It builds an audit item from a
 * user and then applies an administrator's pass or reject decision to it. buildAuditItem turns the
 * submitted object into an item. doAudit reloads the user, calls pass or reject, and then decides
 * whether to send a result event and log the notification. pass and reject share a StringBuffer
 * that stays empty on success and holds failure text otherwise. Both return at once, with nothing
 * changed, for an item whose status is already passed.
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
 * 开发者审核对应的处理类
 * 
 */
public class DeveloporAuditAction extends BaseAuditAction implements
		IAuditAction {

	/**
	 * 实例化其系统日志对象
	 */
	private static final Logger logger = Logger
			.getLogger(DeveloporAuditAction.class);

	/**
	 * 初始化 DeveloporAuditAction
	 * 
	 * @param idsCtx
	 */
	public DeveloporAuditAction(IDSContext idsCtx) {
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
		// The cast fails with a ClassCastException for any object that is not a User.
		User user = (User) auditObject;

		// Group falls back in two steps: the given name, else the user's own group, else
		// "EveryOne" when both are empty.
		if (StringHelper.isEmpty(groupName)) {
			groupName = StringHelper.isEmpty(user.getGroupName()) ? "EveryOne"
					: user.getGroupName();
		}

		// The item takes the user's name and email, the requester's client IP, the reason and the
		// resolved group, and is typed as a third-party-user audit.
		AuditItem auditItem = new AuditItem(user.getUserName(),
				AuditItemConst.AuditType.AUDIT_OPERATION_3THPARTY_USER
						.getName(), user.getEmail(), requetContext
						.getClientIP(), reason, "", groupName);

		return auditItem;
	}

	@Override
	public String doAudit(AuditItem auditItem,
			AuditItemConst.AuditOperation operate, String mark,
			RequestContext requestContext) throws IdMException {

		if (auditItem == null) {
			logger.error("fail to pass audititem, audititem is null !");
			throw new IdMException("操作失败,待审核项不存在!");
		}
		// A missing user aborts here, before any item or user state is changed.
		User user = userService.findByName(auditItem.getUserName(),
				"ids_internal");
		if (user == null) {
			logger.error("fail to get user,can not get user by userName="
					+ auditItem.getUserName());
			throw new IdMException("操作失败,该用户不存在!");
		}

		// Defaults to false when the request has no needNotify parameter.
		boolean isNotify = requestContext.getParameterAsBool("needNotify",
				false);
		StringBuffer message = new StringBuffer();
		String eventName = "apply3ThpartyUserPassAudit";

		// Any operation other than PASS is treated as a rejection; a null operate throws here.
		if (operate.equals(AuditItemConst.AuditOperation.PASS)) {

			// 审核通过，允许用户成为开发者
			message = pass(user, auditItem, mark, requestContext, message);
			// On pass the request flag is overridden: an empty message notifies, a failure does
			// not. An item that was already passed also leaves the message empty, so it is
			// notified again.
			isNotify = message.length() == 0;

		} else {

			eventName = "apply3ThpartyUserRejectAudit";
			// 拒绝该审核项
			message = reject(auditItem, mark, requestContext, message);

		}

		// On reject the needNotify flag decides alone, even when the rejection update failed.
		if (isNotify) {

			// 发送其他需要通知的消息
			sendEvent(eventName, user, auditItem);

			// 记录日志
			sysEventLog((byte) 10,
					"通知用户" + auditItem.getUserName() + "的" + "审核结果",
					requestContext.getUserName(), requestContext.getClientIP(),
					requestContext.getServerSessionId(), true, "");
		}

		// An empty string means success or an item that was already passed.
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

		// Only passed items are skipped, so a rejected item can be rejected again with a new mark
		// and time, but a passed one cannot be reverted.
		if (AuditItemConst.AuditStatus.AUDIT_STATUS_PASSED.getValue().equals(
				auditItem.getStatus())) {
			return message;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("reject AuditItem," + auditItem.toString());
		}

		// The item is changed in memory before the update, so on failure the object still carries
		// the rejected status.
		auditItem.setMark(mark);
		auditItem.setStatus(AuditItemConst.AuditStatus.AUDIT_STATUS_REJECTED.getValue());
		auditItem.setAuditor(requestContext.getUserName());
		auditItem.setAuditTime(System.currentTimeMillis());

		try {
			this.idsCtx.getAuditItemManager().updateAuditItem(auditItem);

			// 记录日志：拒绝该审核
			this.sysEventLog((byte) 5, "拒绝用户"
					+ auditItem.getUserName() + "的成为应用开发者申请请求",
					requestContext.getUserName(), requestContext.getClientIP(),
					requestContext.getServerSessionId(), true, "管理员["
							+ auditItem.getAuditor() + "]拒绝用户["
							+ auditItem.getUserName() + "]成为应用开发者申请 ! 审核项信息："
							+ auditItem.getContent() + "!");

		} catch (IdMException e) {

			logger.error("to reject deleteUser auditItem ["
					+ auditItem.getUserName() + "] failed !", e);
			// The text is built with the exception's message key and returned to doAudit as the
			// result.
			message.append("拒绝开发者审核项[" + auditItem.getUserName() + "]失败，原因:"
					+ e.getMessageKey());
			this.sysEventLog((byte) 5, "拒绝用户"
					+ auditItem.getUserName() + "的成为应用开发者申请请求",
					requestContext.getUserName(), requestContext.getClientIP(),
					requestContext.getServerSessionId(), false, "管理员["
							+ auditItem.getAuditor() + "]拒绝用户["
							+ auditItem.getUserName() + "]成为应用开发者申请 ! 审核项信息："
							+ auditItem.getContent() + "! " + "失败原因:"
							+ message.toString());
		}

		return message;
	}

	/**
	 * 设置为通过信息
	 * 
	 * @param user
	 * @param auditItem
	 * @param mark
	 * @param requestContext
	 * @param message
	 * @return
	 */
	private StringBuffer pass(User user, AuditItem auditItem, String mark,
			RequestContext requestContext, StringBuffer message) {

		if (AuditItemConst.AuditStatus.AUDIT_STATUS_PASSED.getValue().equals(
				auditItem.getStatus())) {
			return message;
		}

		// The user is updated before the audit item. If the user update fails, the item is left
		// unchanged. If only the item update fails, the user keeps the new permission.
		user.setCanApplyCoApp(true);

		try {

			// 更新该用户
			this.idsCtx.getServiceContext().getUserService()
					.updateUser(user, requestContext);

			// 设置待审核项状态为通过
			auditItem.setStatus(AuditItemConst.AuditStatus.AUDIT_STATUS_PASSED
					.getValue());
			auditItem.setMark(mark);
			auditItem.setAuditor(requestContext.getUserName());
			auditItem.setAuditTime(System.currentTimeMillis());
			this.idsCtx.getAuditItemManager().updateAuditItem(auditItem);

			// 记录日志：该用户审核通过
			this.sysEventLog((byte) 5, "通过用户"
					+ auditItem.getUserName() + "的成为应用开发者申请请求",
					requestContext.getUserName(), requestContext.getClientIP(),
					requestContext.getServerSessionId(), true, "管理员["
							+ auditItem.getAuditor() + "]通过用户["
							+ auditItem.getUserName() + "]成为应用开发者申请 ! 审核项信息："
							+ auditItem.getContent() + "!");

		} catch (IdMException e) {
			logger.error("to audit item [" + auditItem + "] failed !", e);
			message.append("审核通过审核项[" + auditItem.getUserName() + "]失败，失败原因："
					+ e.getMessageKey());
			this.sysEventLog((byte) 5, "通过用户"
					+ auditItem.getUserName() + "的成为应用开发者申请请求",
					requestContext.getUserName(), requestContext.getClientIP(),
					requestContext.getServerSessionId(), false, "管理员["
							+ auditItem.getAuditor() + "]通过用户["
							+ auditItem.getUserName() + "]成为应用开发者申请 ! 审核项信息："
							+ auditItem.getContent() + "! " + "失败原因:"
							+ message.toString());
		}

		return message;
	}

}
