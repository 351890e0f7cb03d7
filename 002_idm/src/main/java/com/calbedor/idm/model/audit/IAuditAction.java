package com.calbedor.idm.model.audit;

import com.calbedor.idm.data.bo.AuditItem;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.util.RequestContext;

/**
 * 一类审核项的动作: 生成审核项, 以及审核(通过或拒绝)时的处理.
 */
public interface IAuditAction {

	/** 生成待审核项; 返回null表示已有的审核项已更新, 无需再保存 */
	AuditItem buildAuditItem(ICustomFieldBusinessObject auditObject, String groupName, String reason,
			RequestContext requetContext) throws IdMException;

	/** 审核该项, 返回给审核人的提示, 成功时为空串 */
	String doAudit(AuditItem auditItem, AuditItemConst.AuditOperation operate, String mark,
			RequestContext requestContext) throws IdMException;
}
