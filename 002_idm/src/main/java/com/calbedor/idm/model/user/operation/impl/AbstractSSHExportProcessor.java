/*
 * Builds an export shell command and runs it on the Hadoop host over SSH. Subclasses supply the
 * tool invocation through getCmd. This class puts the Sqoop install path and "/bin/" in front of
 * it, and sends stdout and stderr to the result's log files. Success is whatever the SSH call
 * reports, and any exception becomes a logged false.
 */
package com.calbedor.idm.model.user.operation.impl;

import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisJob;
import com.calbedor.idm.data.bo.useroperation.UserOperationAnalysisResult;
import com.calbedor.idm.data.bo.useroperation.UserOperationHadoopInfo;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.user.operation.IUserOperationResultExportProcessor;
import com.calbedor.idm.util.SSHUtil;

import org.apache.log4j.Logger;

/**
 * SSH抽象导出处理服务
 *
 */
public abstract class AbstractSSHExportProcessor implements IUserOperationResultExportProcessor {
	
	private static final Logger logger = Logger.getLogger(AbstractSSHExportProcessor.class);
	
	/** 
	 * 根据分析任务配置的导出命令导出分析结果
	 */
	@Override
	public boolean export(UserOperationAnalysisResult result, UserOperationAnalysisJob job,
			UserOperationHadoopInfo hadoop) throws IdMException {
		String exportCmd = getCmd(result, job, hadoop);
		// For example, sqoopPath "/opt/sqoop", command "sqoop export ...", userlogPath "/logs/"
		// and log names "r1.std" and "r1.err" give "/opt/sqoop/bin/sqoop export ...
		// 1>>/logs/r1.std 2>>/logs/r1.err". The log path is joined with no separator, so it must
		// end with "/".
		String cmd = new StringBuilder(String.valueOf(hadoop.getSqoopPath())).append("/bin/")
				.append(exportCmd).append(" 1>>").append(hadoop.getUserlogPath())
				.append(result.getStdlogName()).append(" 2>>").append(hadoop.getUserlogPath())
				.append(result.getErrlogName()).toString();
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuilder("begin to execute cmd [").append(cmd).append("] to export data from hadoop [").append(hadoop).append("].").toString());
		}
		// Failures here are logged and turned into false rather than thrown to the caller.
		try{
			boolean sshResult = SSHUtil.executeCmd(hadoop.getConnectionIP(), hadoop.getConnectionUserName(), 
					hadoop.getConnectionPassword(), cmd).isSuccess();
			return sshResult;
		} catch(Exception e) {
			logger.error(new StringBuilder("failed to executeCmd [").append(cmd).append("] on hadoop [").append(hadoop).append("] .").toString(), e);
		}
		return false;
	}
	
	/**
	 * Returns the command text that follows "<sqoopPath>/bin/".
	 */
	abstract String getCmd(UserOperationAnalysisResult result, UserOperationAnalysisJob job, UserOperationHadoopInfo hadoop);
}
