/*
 * Creates and settles audit items for requests to move a user between groups. buildAuditItem packs
 * the Base64-decoded current and previous group lists from the request into the item's content,
 * and pass later looks them up by the same two keys to apply the change. Reject only records the
 * decision; the user's groups change only on pass, and before the item is saved. Errors come back
 * as text, so an empty returned string means success, and no event is sent either way.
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
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.RequestContext;
import com.calbedor.idm.util.StringHelper;

import java.util.Map;

import org.apache.log4j.Logger;

public class ChangeGroupsAuditAction extends BaseAuditAction implements
		IAuditAction {

	private static final Logger logger = Logger
			.getLogger(ChangeGroupsAuditAction.class);

	public ChangeGroupsAuditAction(IDSContext idsCtx) {
		super(idsCtx);
	}

	/**
	 * Content here is built from request parameters rather than custom fields. The group name is
	 * left empty because the groups travel in the content.
	 */
	public AuditItem buildAuditItem(ICustomFieldBusinessObject auditObject,
			String groupName, String reason, RequestContext requetContext)
			throws IdMException {
		if (auditObject == null) {
			logger.error("auditObject is null , so return directly !");
			throw new IdMException("参数为null!");
		}

		User user = (User) auditObject;
		String email = user.getEmail();

		String currentGroupNames = Base64Util
				.decode(requetContext.getParameter("currentGroupNames"));
		String beforeGroupNames = Base64Util
				.decode(requetContext.getParameter("beforeGroupNames"));

		// With currentGroupNames decoding to A~~B and beforeGroupNames to C, the content is
		// currentGroupNames=A~~B&beforeGroupNames=C, keyed by the names pass looks up.
		StringBuffer contentBuffer = new StringBuffer();
		contentBuffer.append("currentGroupNames=").append(currentGroupNames);
		contentBuffer.append("&");
		contentBuffer.append("beforeGroupNames=").append(beforeGroupNames);

		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder(
					"build change group audit itme , userName [")
					.append(user.getUserName()).append("] , email[")
					.append(email).append("] , currentGroupNames[")
					.append(currentGroupNames).append("],beforeGroupNames[")
					.append(beforeGroupNames).append("]").toString());
		}

		AuditItem auditItem = new AuditItem(user.getUserName(),
				AuditItemConst.AuditType.AUDIT_OPERATION_CHANGED_GROUPS.getName(),
				email, requetContext.getClientIP(), reason,
				contentBuffer.toString(), "");

		return auditItem;
	}

	/**
	 * Any operation other than PASS goes to reject. No user lookup or notification happens in this
	 * action.
	 */
	public String doAudit(AuditItem auditItem, AuditItemConst.AuditOperation operate,
			String mark, RequestContext requestContext) throws IdMException {
		if (auditItem == null) {
			logger.error(" auditItem is null , so return directly！");
			return "审核项不存在";
		}

		StringBuffer message = new StringBuffer();

		if (operate.equals(AuditItemConst.AuditOperation.PASS)) {
			message = pass(mark, requestContext, auditItem, message);
		} else {
			message = reject(mark, requestContext, auditItem, message);
		}

		return message.toString();
	}

	/**
	 * Stamps the mark, auditor, rejected status and time on the item and saves it; the user's
	 * groups are left as they are.
	 */
	private StringBuffer reject(String mark, RequestContext requestContext,
			AuditItem auditItem, StringBuffer message) {
		// These fields are set before the try, so they stay on the in-memory item even if the
		// update throws.
		auditItem.setMark(mark);
		auditItem.setAuditor(requestContext.getUserName());
		auditItem
				.setStatus(AuditItemConst.AuditStatus.AUDIT_STATUS_REJECTED
						.getValue());
		auditItem.setAuditTime(System.currentTimeMillis());
		String userName = auditItem.getUserName();
		try {
			this.idsCtx.getAuditItemManager().updateAuditItem(auditItem);

			super.sysEventLog((byte) 5,
					new StringBuilder("拒绝用户[").append(userName)
							.append("]组织变更审核").toString(),
					auditItem.getAuditor(), requestContext.getClientIP(),
					requestContext.getServerSessionId(), true,
					new StringBuilder("管理员[").append(auditItem.getAuditor())
							.append("]拒绝API更变用户[").append(userName)
							.append("]组织申请!审核项信息：")
							.append(auditItem.getContent()).toString());
		} catch (IdMException e) {
			logger.error(
					new StringBuilder("reject audit item [").append(auditItem)
							.append("] failed!").toString(), e);
			message.append(new StringBuilder("拒绝审核项[").append(userName)
					.append("]失败，失败原因:").append(e).toString());

			super.sysEventLog((byte) 5,
					new StringBuilder("拒绝用户[").append(userName)
							.append("]组织变更审核").toString(),
					auditItem.getAuditor(), requestContext.getClientIP(),
					requestContext.getServerSessionId(), false,
					new StringBuilder("管理员[").append(auditItem.getAuditor())
							.append("]拒绝API更变用户[").append(userName)
							.append("]组织申请!审核项信息：")
							.append(auditItem.getContent()).append("!失败原因：")
							.append(message.toString()).toString());
		}
		return message;
	}

	/**
	 * Stamps the item as passed in memory, applies the group change, and saves the item only after
	 * that call succeeds, so a failed change leaves the stored item with its prior status.
	 */
	private StringBuffer pass(String mark, RequestContext requestContext,
			AuditItem auditItem, StringBuffer message) {
		auditItem.setMark(mark);
		auditItem.setStatus(AuditItemConst.AuditStatus.AUDIT_STATUS_PASSED
				.getValue());
		auditItem.setAuditor(requestContext.getUserName());
		auditItem.setAuditTime(System.currentTimeMillis());
		String userName = auditItem.getUserName();
		// The operator IP comes from the item, that is, the client that raised the request. The
		// session id and audit IP come from the auditor's request.
		String operatorIP = auditItem.getOperatorIp();
		String ssoSessionId = requestContext.getServerSessionId();

		String auditIP = requestContext.getClientIP();
		Map contentInfo = StringHelper.String2Map(auditItem.getContent());
		// Content that cannot be parsed ends the pass with an error text and no system event log
		// entry, before anything is changed.
		if (contentInfo == null) {
			logger.error("get await audit content is illegality !");
			return message.append("待审核参数不正确！");
		}
		// Each stored list is split on ~~ into the arrays passed to changeGroupsForUser.
		String[] beforeGroupNames = StringHelper.split(
				(String) contentInfo.get("beforeGroupNames"), "~~");
		String[] currentGroupNames = StringHelper.split(
				(String) contentInfo.get("currentGroupNames"), "~~");
		try {
			// The change is made with the fixed operator name admin, not the auditor's name.
			this.userService.changeGroupsForUser(userName, beforeGroupNames,
					currentGroupNames, null, "admin", operatorIP, ssoSessionId);

			this.idsCtx.getAuditItemManager().updateAuditItem(auditItem);

			super.sysEventLog((byte) 5,
					new StringBuilder("通过用户[").append(userName)
							.append("]组织变更审核").toString(),
					auditItem.getAuditor(), auditIP, ssoSessionId, true,
					new StringBuilder("管理员[").append(auditItem.getAuditor())
							.append("]通过API变更用户[")
							.append(auditItem.getUserName())
							.append("]组织申请!审核项信息：")
							.append(auditItem.getContent()).toString());
		} catch (IdMException e) {
			logger.error(
					new StringBuilder("to audit item [").append(auditItem)
							.append("] failed !").toString(), e);
			// The reason appended is the exception's toString, not its message key as in the
			// add-user action.
			message.append(new StringBuilder("审核通过审核项[").append(userName)
					.append("]失败，失败原因：").append(e).toString());

			super.sysEventLog((byte) 5,
					new StringBuilder("通过用户[").append(userName)
							.append("]组织变更审核").toString(),
					auditItem.getAuditor(), auditIP, ssoSessionId, false,
					new StringBuilder("管理员[").append(auditItem.getAuditor())
							.append("]通过API变更用户[").append(userName)
							.append("]组织申请!!审核项信息：")
							.append(auditItem.getContent()).append("!失败原因：")
							.append(message.toString()).toString());
		}
		return message;
	}
}
