package com.calbedor.idm.model.user.operation;

import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisJob;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisResult;
import com.calbedor.idm.data.bo.useroperation.UserOperationHadoopInfo;
import com.calbedor.idm.exception.IdMException;

/**
 * @Description 分析结果导出服务
 *
 */
public interface IUserOperationResultExportProcessor {
	/**
	 * 导出结果
	 * @param result
	 * @param job
	 * @param hadoop
	 * @return true--导出成功
	 */
	public boolean export(UserOperationAnalysisResult result, UserOperationAnalysisJob job, UserOperationHadoopInfo hadoop) throws IdMException;
}
