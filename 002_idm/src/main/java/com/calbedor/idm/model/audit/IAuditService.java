/*
 * Defines the audit workflow. Requests such as developer applications and real-name checks are
 * filed as audit items. Reviewers later pass or reject batches of them by id, and lookups return a
 * user's earliest item of a given type and status.
 */
package com.calbedor.idm.model.audit;

import com.calbedor.idm.data.bo.AuditItem;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.RequestContext;

/**
 * 审核服务: 生成审核项并按审核项类型交给相应的IAuditAction审核.
 */
public interface IAuditService {

	/** 用户申请成为第三方应用开发者, 返回提示 */
	String applyCoAppDeveloper(User user, String reason, RequestContext requestContext) throws IdMException;

	/**
	 * Files a real-name audit item for the named user of the given source.
	 */
	void createApplyRealNameAuditItem(String userName, String sourceName) throws IdMException;

	/** 审核各项; operation为"reject"时拒绝, 否则通过. 返回各项的失败提示, 全部成功时为空串 */
	String doAudit(int[] auditItemIds, String operation, String mark, RequestContext requestContext)
			throws IdMException;

	/** 用户某类型某状态的最早一个审核项 */
	AuditItem findAuditItem(String userName, String type, String status) throws IdMException;

	/** 是否为该用户待审核项中最早的一项 */
	boolean firstAuditItemOfUser(AuditItem auditItem) throws IdMException;
}
