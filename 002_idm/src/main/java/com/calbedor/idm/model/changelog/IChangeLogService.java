package com.calbedor.idm.model.changelog;

import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;

/**
 * 属性变更日志服务.
 */
public interface IChangeLogService {

	/** 比较用户修改前后的属性, 记录开启审计(needAudit)的属性的变更, 返回本次记录的id */
	String recordAttrChangeLog(User originUser, User user, String operator, String clientIp, String coAppName,
			String operatorType) throws IdMException;
}
