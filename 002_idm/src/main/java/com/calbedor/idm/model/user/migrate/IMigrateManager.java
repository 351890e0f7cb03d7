package com.calbedor.idm.model.user.migrate;

import com.calbedor.idm.data.bo.MigrateJob;
import com.calbedor.idm.exception.IdMException;

import javax.servlet.http.HttpServletRequest;

/**
 * 用户导入导出任务管理: 任务在后台执行, 启动成功时返回"success_to_start_user_import".
 */
public interface IMigrateManager {

	/** 同一操作人(会话)对同一组织的同类任务是否正在执行 */
	boolean existSameUserJob(String groupName, String operateType, String operatorName, String operatorSource,
			String ssoSessionId) throws IdMException;

	/** 保存请求中上传的文件(csv或xls)到任务目录, 并在后台导入其中的用户 */
	String importToIds(HttpServletRequest request, MigrateJob job) throws IdMException;

	/** 在后台按任务导出用户 */
	String exportFromIds(MigrateJob job) throws IdMException;
}
