/*
 * Turns user requests into audit items and reviews them. Each item's stored type name is mapped to
 * an AuditType constant, which selects a fresh IAuditAction; that action builds the item on
 * submission and passes or rejects it on review. AuditItemManager persists the items. Lookups take
 * the earliest matching item by creation time, which drives both the duplicate-application check
 * and firstAuditItemOfUser.
 */
package com.calbedor.idm.model.audit.impl;

import com.calbedor.idm.data.bo.AuditItem;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.audit.AuditItemConst;
import com.calbedor.idm.model.audit.IAuditAction;
import com.calbedor.idm.model.audit.IAuditItemManager;
import com.calbedor.idm.model.audit.IAuditService;
import com.calbedor.idm.model.audit.impl.action.AddUserAuditAction;
import com.calbedor.idm.model.audit.impl.action.ChangeGroupsAuditAction;
import com.calbedor.idm.model.audit.impl.action.DeleteUserAuditAction;
import com.calbedor.idm.model.audit.impl.action.DeveloporAuditAction;
import com.calbedor.idm.model.audit.impl.action.EditUserAuditAction;
import com.calbedor.idm.model.audit.impl.action.RealNameAuditAction;
import com.calbedor.idm.model.audit.impl.action.RegisterAuditAction;
import com.calbedor.idm.util.RequestContext;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 审核服务: 按审核项的类型选择审核动作.
 */
public class AuditService implements IAuditService {

	private static final Logger LOG = Logger.getLogger(AuditService.class);

	private final IDSContext idsCtx;

	private final IAuditItemManager itemManager;

	public AuditService(IDSContext idsCtx, IAuditItemManager itemManager) {
		this.idsCtx = idsCtx;
		this.itemManager = itemManager;
	}

	/** 审核项类型对应的审核动作 */
	private IAuditAction getAction(String type) throws IdMException {
		// typeConstant throws for an unknown name before valueOf runs; every AuditType not listed
		// falls to the default RealNameAuditAction, and each call builds a new action.
		switch (AuditItemConst.AuditType.valueOf(typeConstant(type))) {
		case AUDIT_OPERATION_REGISTER:
			return new RegisterAuditAction(idsCtx);
		case AUDIT_OPERATION_MODIFY_USER:
			return new EditUserAuditAction(idsCtx);
		case AUDIT_OPERATION_CHANGED_GROUPS:
			return new ChangeGroupsAuditAction(idsCtx);
		case AUDIT_OPERATION_COAPP_ADD_USER:
			return new AddUserAuditAction(idsCtx);
		case AUDIT_OPERATION_COAPP_DELETE_USER:
			return new DeleteUserAuditAction(idsCtx);
		case AUDIT_OPERATION_3THPARTY_USER:
			return new DeveloporAuditAction(idsCtx);
		default:
			return new RealNameAuditAction(idsCtx);
		}
	}

	/**
	 * Matches the stored value from getName rather than the Java constant name, and returns the
	 * constant name for valueOf; a null type matches nothing and ends in the exception.
	 */
	private static String typeConstant(String type) throws IdMException {
		for (AuditItemConst.AuditType t : AuditItemConst.AuditType.values()) {
			if (t.getName().equals(type)) {
				return t.name();
			}
		}
		throw new IdMException("unknown audit type [" + type + "]");
	}

	private void add(IAuditAction action, User user, String groupName, String reason, RequestContext requestContext)
			throws IdMException {
		AuditItem item = action.buildAuditItem(user, groupName, reason, requestContext);
		// An action may return null to file nothing, in which case no item is saved.
		if (item != null) {
			itemManager.addAuditItem(item);
		}
	}

	public String applyCoAppDeveloper(User user, String reason, RequestContext requestContext) throws IdMException {
		String type = AuditItemConst.AuditType.AUDIT_OPERATION_3THPARTY_USER.getName();
		// Only an awaiting developer item blocks a new application; once it is passed or rejected
		// the user can apply again.
		if (findAuditItem(user.getUserName(), type, AuditItemConst.AuditStatus.AUDIT_STATUS_AWAIT.getValue()) != null) {
			return "您已提交过开发者申请, 请等待审核";
		}
		add(getAction(type), user, null, reason, requestContext);
		return "开发者申请已提交, 请等待审核";
	}

	public void createApplyRealNameAuditItem(String userName, String sourceName) throws IdMException {
		User user = idsCtx.getServiceContext().getUserService().findByName(userName, sourceName);
		if (user == null) {
			throw new IdMException(-14, "用户[" + userName + "]不存在");
		}
		// The method takes no request context, so one is made locally from the user name.
		add(new RealNameAuditAction(idsCtx), user, null, "实名认证申请", RequestContext.getLocalRequestContext(userName));
	}

	public String doAudit(int[] auditItemIds, String operation, String mark, RequestContext requestContext)
			throws IdMException {
		// Only the exact string "reject" rejects; null or any other value passes the items.
		AuditItemConst.AuditOperation operate = "reject".equals(operation) ? AuditItemConst.AuditOperation.REJECT
				: AuditItemConst.AuditOperation.PASS;
		StringBuilder message = new StringBuilder();
		// A null id array yields an empty result.
		for (int i = 0; auditItemIds != null && i < auditItemIds.length; i++) {
			AuditItem item = itemManager.getAuditItemById(auditItemIds[i]);
			// Missing items and ones no longer awaiting are skipped with a warning and add nothing
			// to the message, so resubmitting the same ids does not review an item twice.
			if (item == null || !AuditItemConst.AuditStatus.AUDIT_STATUS_AWAIT.getValue().equals(item.getStatus())) {
				LOG.warn("auditItem [" + auditItemIds[i] + "] not exist or already audited");
				continue;
			}
			message.append(getAction(item.getType()).doAudit(item, operate, mark, requestContext));
		}
		return message.toString();
	}

	private List<AuditItem> listItems(String userName, String type, String status) throws IdMException {
		SearchFilter sf = new SearchFilter();
		sf.addEqCondition("userName", userName);
		if (type != null) {
			sf.addEqCondition("type", type);
		}
		sf.addEqCondition("status", status);
		// Sorting ascending on creation time and fetching one row from position 0 returns the
		// earliest match; a null type leaves type out of the conditions.
		sf.addAscOrder("createdTimeAsLong");
		return itemManager.findAuditItemByFilter(null, sf, 0, 1);
	}

	public AuditItem findAuditItem(String userName, String type, String status) throws IdMException {
		List<AuditItem> items = listItems(userName, type, status);
		return items == null || items.isEmpty() ? null : items.get(0);
	}

	public boolean firstAuditItemOfUser(AuditItem auditItem) throws IdMException {
		AuditItem first = findAuditItem(auditItem.getUserName(), null,
				AuditItemConst.AuditStatus.AUDIT_STATUS_AWAIT.getValue());
		// True when no awaiting item is found or the earliest one has this id; with awaiting items
		// 5 (older) and 9, item 9 gives false and item 5 true.
		return first == null || first.getId() == auditItem.getId();
	}
}
