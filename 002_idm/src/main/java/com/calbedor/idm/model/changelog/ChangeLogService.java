/*
 * Records attribute-level changes for a user update. Each User custom field marked needAudit is
 * compared before and after, and each difference is saved as its own AttributeChangeLog. All
 * entries of one call share a random record id, which is returned so callers can link them.
 */
package com.calbedor.idm.model.changelog;

import com.calbedor.idm.data.bo.AttributeChangeLog;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.LogUtil;
import com.calbedor.idm.util.PasswordUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 属性变更日志服务: 逐个比较开启审计的用户属性, 变更交给IAttributeChangeLogManager保存.
 */
public class ChangeLogService implements IChangeLogService {

	private final IDSContext idsCtx;

	private final IAttributeChangeLogManager changeLogManager;

	public ChangeLogService(IDSContext idsCtx, IAttributeChangeLogManager changeLogManager) {
		this.idsCtx = idsCtx;
		this.changeLogManager = changeLogManager;
	}

	public String recordAttrChangeLog(User originUser, User user, String operator, String clientIp, String coAppName,
			String operatorType) throws IdMException {
		Map<String, Object> conditions = new HashMap<String, Object>();
		conditions.put("needAudit", true);
		// The id is generated and returned even if no field changed and nothing was saved.
		String recordId = PasswordUtil.getRandomPassword(16);
		for (CustomField field : idsCtx.getCustomFieldMetaDataManager().listMetaData(User.class, true, true,
				conditions)) {
			String before = originUser.getProperty(field);
			String after = user.getProperty(field);
			if (StringHelper.avoidNull(before).equals(StringHelper.avoidNull(after))) {
				continue;
			}
			AttributeChangeLog changeLog = new AttributeChangeLog();
			changeLog.setAttrName(field.getFieldName());
			changeLog.setBeforeUpdateValueObject(before);
			changeLog.setAfterUpdateValueObject(after);
			changeLog.setChangedObjectType("User");
			changeLog.setChangedObjectKey(user.getUserName());
			changeLog.setClientIp(clientIp);
			changeLog.setOperator(operator);
			changeLog.setOperatorType(operatorType);
			// An empty application name is logged as "ids".
			changeLog.setCoAppName(StringHelper.isEmpty(coAppName) ? "ids" : coAppName);
			// Each entry takes its own timestamp, so entries of one record can differ slightly in
			// time.
			changeLog.setUpdatedTime(System.currentTimeMillis());
			changeLog.setRecordId(recordId);
			changeLog.setStatus("SUCCESS");
			changeLog.setCaller(LogUtil.getCaller());
			changeLogManager.add(changeLog);
		}
		return recordId;
	}
}
