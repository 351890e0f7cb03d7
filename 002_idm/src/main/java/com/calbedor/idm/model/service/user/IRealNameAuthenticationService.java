package com.calbedor.idm.model.service.user;

import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.data.bo.UserRealNameInfo;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.user.ICustomFieldOperator;

import java.util.Map;

/**
 * 实名认证服务: 用户提交的实名信息及其认证状态.
 */
public interface IRealNameAuthenticationService {

	/** 用户的实名信息; confirm为true时同时把它标为已确认 */
	UserRealNameInfo find(String userName, boolean confirm) throws IdMException;

	/** 用户是否已提交实名信息 */
	boolean isApply(String userName) throws IdMException;

	/** 用户是否已通过实名认证 */
	boolean isPassed(String userName, String sourceName) throws IdMException;

	/** 实名状态的显示文本 */
	String getUserRealNameStatus(User user) throws IdMException;

	/** 保存(新建或覆盖)用户提交的实名信息 */
	void saveRealNameInfo(Map params, Object uploadFileId) throws IdMException;

	/** 把用户的证件信息加入userEntry(为null时新建), operator对实名状态有该操作权限时才加入; 出错时只记日志 */
	Map<String, Object> buildUserRealnameInfo(Map<String, Object> userEntry, String sourceName, String userName,
			ICustomFieldOperator operator, CustomFieldOperationType operationType);
}
