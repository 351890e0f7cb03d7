/*
 * Stores and queries audit items through the shared IDBAccessor; new items default to the awaiting
 * status, and filtered searches add an optional group condition and paging to the caller's
 * SearchFilter.
 */
package com.calbedor.idm.model.audit.impl;

import com.calbedor.idm.data.access.IDBAccessor;
import com.calbedor.idm.data.bo.AuditItem;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.audit.AuditItemConst;
import com.calbedor.idm.model.audit.IAuditItemManager;
import com.calbedor.idm.util.StringHelper;

import java.util.List;

/**
 * 审核项的存取(数据库表IDS_AUDIT_ITEM).
 */
public class AuditItemManager implements IAuditItemManager {

	private final IDBAccessor dbAccessor;

	public AuditItemManager(IDBAccessor dbAccessor) {
		this.dbAccessor = dbAccessor;
	}

	/**
	 * Returns whatever findObj yields for an unknown id; AuditService treats a null result as a
	 * missing item.
	 */
	public AuditItem getAuditItemById(int id) throws IdMException {
		return dbAccessor.findObj(AuditItem.class, "id", id);
	}

	public void addAuditItem(AuditItem auditItem) throws IdMException {
		// An empty status becomes the awaiting status, so callers need not set one.
		if (StringHelper.isEmpty(auditItem.getStatus())) {
			auditItem.setStatus(AuditItemConst.AuditStatus.AUDIT_STATUS_AWAIT.getValue());
		}
		dbAccessor.save(auditItem);
	}

	public void updateAuditItem(AuditItem auditItem) throws IdMException {
		dbAccessor.update(auditItem);
	}

	public int totalByFilter(SearchFilter sf) throws IdMException {
		return dbAccessor.getCount(AuditItem.class, sf);
	}

	public List<AuditItem> findAuditItemByFilter(String groupName, SearchFilter sf, int startPos, int maxResult)
			throws IdMException {
		// The group condition, start position and page size are written into the passed filter
		// itself, so a filter reused after this call still carries them.
		if (!StringHelper.isEmpty(groupName)) {
			sf.addEqCondition("groupName", groupName);
		}
		sf.setStartPos(startPos);
		sf.setMaxResults(maxResult);
		return dbAccessor.findObjs(AuditItem.class, sf);
	}
}
