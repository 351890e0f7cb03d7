/*
 * Provides the Sqoop command for the SSH export. It takes the job's stored export configuration
 * and puts the analysis result path in place of its placeholder.
 */
package com.calbedor.idm.model.user.operation.impl;

import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisJob;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisResult;
import com.calbedor.idm.data.bo.useroperation.UserOperationHadoopInfo;

import org.apache.log4j.Logger;

/**
 * SSH Sqoop导出处理服务
 *
 */
public class SqoopExportProcessor extends AbstractSSHExportProcessor {
	private static final Logger logger = Logger.getLogger(SqoopExportProcessor.class);

	/**
	 * 获取导出sqoop命令语句：将分析任务的导出配置中的$tableName替换为分析结果路径
	 * @param result 分析结果
	 * @param job 分析任务
	 * @param hadoop hadoop信息
	 * @return
	 */
	@Override
	String getCmd(UserOperationAnalysisResult result, UserOperationAnalysisJob job, UserOperationHadoopInfo hadoop) {
		String exportCmd = job.getExportConfigurations();
		// Every literal "$tableName" is replaced, with no regular expression. For example, "export
		// --export-dir $tableName" with result path "/in/r1" becomes "export --export-dir /in/r1".
		exportCmd = exportCmd.replace("$tableName", result.getResultPath());
		return exportCmd;
	}
}
