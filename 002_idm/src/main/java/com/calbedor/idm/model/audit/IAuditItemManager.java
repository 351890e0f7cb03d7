/*
 * Storage operations for audit items: fetch by id, insert, update, count the items matching a
 * filter, and list one page of matches, optionally limited to one group.
 */
package com.calbedor.idm.model.audit;

import com.calbedor.idm.data.bo.AuditItem;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;

import java.util.List;

/**
 * 审核项的存取.
 */
public interface IAuditItemManager {

	AuditItem getAuditItemById(int id) throws IdMException;

	void addAuditItem(AuditItem auditItem) throws IdMException;

	void updateAuditItem(AuditItem auditItem) throws IdMException;

	/**
	 * Count for a filter, which can size the pages fetched by findAuditItemByFilter.
	 */
	int totalByFilter(SearchFilter sf) throws IdMException;

	/** groupName不为空时只查该组织的审核项 */
	List<AuditItem> findAuditItemByFilter(String groupName, SearchFilter sf, int startPos, int maxResult)
			throws IdMException;
}
